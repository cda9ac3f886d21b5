package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerReplacementDto;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.SignerReplacementService;

/**
 * REST controller for the application settings: signer replacement lists and drafts,
 * the CryptoPro timestamp settings, the access checking flag and the plugin JVM arguments.
 */
@SwaggerDefinition(tags = @Tag(name = "Управление настройками приложения", description = "Настройки приложения"))
@Api(value = "Управление настройками приложения", tags = "Управление настройками приложения")
@RestController
@RequestMapping(value = "app-settings")
public class AppSettingsController {

    private static final Logger log = LoggerFactory.getLogger(AppSettingsController.class);

    private final SignerReplacementService signerReplacementService;
    private final AppSettingsService appSettingsService;
    private final DeltaSecurityService securityService;

    @PostMapping(value = "signer-replacement/list")
    @ApiOperation(value = "Установка списка замещения подписантов")
    public Result setSignerReplacementList(@RequestBody SignerReplacementDto[] signerReplacementDtoList) {
        log.info("Установлен список подписантов");

        // Every write endpoint runs the admin check before it calls a service. A non-zero result
        // code from the check is returned unchanged, so the caller gets the denial message and
        // nothing is saved. The GET endpoints have no such check and answer any caller.
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        // Failures never leave this method as exceptions. They become a Result with code 1, so
        // clients must test the result code rather than the HTTP status, and the cause is only in
        // the log.
        try {
            // On the normal path the service's own Result goes back as is, so its code and message
            // reach the client, not a message from this controller.
            return signerReplacementService.savePinMaskedSignerReplacementList(signerReplacementDtoList);
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка установки списка замещения подписантов");
            log.error(result.getMessage(), e);
            return result;
        }

    }

    @PutMapping(value = "signer-replacement/apdoc")
    @ApiOperation(value = "Загрузка черновика МЧД в общее хранилище файлов")
    public Result pushApDoc(@RequestPart
                            @ApiParam(name = "file",
                                    value = "Файл МЧД") final MultipartFile file) {

        log.info("put signer-replacement/apdoc");
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            // The id of the stored draft goes back as the Result payload. Code 0 with an id is the
            // only sign of a successful upload.
            Long id = signerReplacementService.pushApDocDraft(file);
            return new Result(0, "Файл МЧД загружен в хранилище", id);

        } catch (Exception e) {
            log.error("Ошибка загрузки файла МЧД", e);
            return new Result(1, "Ошибка загрузки файла МЧД");
        }

    }

    @PutMapping(value = "signer-replacement/apsig")
    @ApiOperation(value = "Загрузка черновика подписи МЧД в общее хранилище файлов")
    public Result pushApSig(@RequestPart
                            @ApiParam(name = "file",
                                    value = "Файл подписи МЧД") final MultipartFile file) {
        log.info("put signer-replacement/apsig");
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            // This mirrors the document draft upload but calls a separate service method, so the
            // signature draft gets its own id.
            Long id = signerReplacementService.pushApSigDraft(file);
            return new Result(0, "Файл подписи МЧД загружен в хранилище", id);
        } catch (Exception e) {
            log.error("Ошибка загрузки файла подписи МЧД", e);
            return new Result(1, "Ошибка загрузки файла подписи МЧД");
        }
    }

    @GetMapping(value = "cryptopro/timestamp")
    @ApiOperation(value = "Получение настроек штампа времени для КриптоПро")
    public Result getTimestampProperties() {
        log.info("Запрошены настройки штампа времени");
        // The settings object is sent as the payload of a code 0 Result. Any failure while reading
        // it gives code 1 with only a fixed message.
        try {
            return new Result(0, "Получены настройки штампа времени для КриптоПро",
                    appSettingsService.getCryptTimestampDto());
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения настроек штампа времени для КриптоПро");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    @PostMapping(value = "cryptopro/timestamp")
    @ApiOperation(value = "Установка настроек штампа времени для КриптоПро")
    public Result setTimestampProperties(
            @RequestBody(required = true) CryptTimestampDto cryptTimestampDto) {
        log.info("Установка настроек штампа времени");

        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            appSettingsService.setCryptTimestampDto(cryptTimestampDto);
            return new Result(0, "Установлены настройки штампа времени для КриптоПро");
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка установки настроек штампа времени для КриптоПро");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    @GetMapping(value = "access/checking")
    @ApiOperation(value = "Запрос признака разграничения прав доступа")
    public Result getAccesChecking() {
        log.info("Запрошен признак разграничения прав доступа");

        // The current flag is returned as the payload. Reading it needs no admin rights, unlike
        // changing it.
        try {
            return new Result(0, "Признак разграничения прав доступа",
                    appSettingsService.isAccessCheckingEnabled());
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения признака разграничения прав доступа");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    @PostMapping(value = "access/checking")
    @ApiOperation(value = "Установка признака разграничения прав доступа")
    public Result setAccessChecking(@RequestBody Boolean isChecking) {
        log.info("Установка признака разграничения прав доступа: " + isChecking);

        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            // The request body is required, so Spring rejects a missing body before this method
            // runs. The accepted value is echoed in the response message.
            appSettingsService.setAccessCheckingEnabled(isChecking);
            return new Result(0, "Установлен признак разграничения прав доступа: " + isChecking);
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка установки признака разграничения прав доступа");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    @GetMapping(value = "plugin/jvm")
    @ApiOperation(value = "Получение параметров JVM для расширения")
    public Result getPluginJvmArgs(@RequestParam(value = "pluginName", required = true) String pluginName) {
        // pluginName is required by default and is written into both the log and the response
        // message exactly as the client sent it.
        log.info("Запрошены параметры JVM для расширения " + pluginName);

        try {
            return new Result(0, "Запрошены параметры JVM для расширения " + pluginName,
                    appSettingsService.getPluginJVMArgs(pluginName));
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения параметров JVM для расширения " + pluginName);
            log.error(result.getMessage(), e);
            return result;
        }
    }

    @GetMapping(value = "plugin/recom_jvm")
    @ApiOperation(value = "Получение рекомендуемых параметров JVM для расширения")
    public Result getPluginRecomJvmArgs(@RequestParam(value = "pluginName", required = true) String pluginName) {
        log.info("Запрошены рекомендуемые параметры запуска для расширения " + pluginName);

        try {
            // This returns the recommended arguments, which are kept apart from the arguments read
            // and written through plugin/jvm.
            return new Result(0, "Запрошены рекомендуемые параметры запуска для расширения " + pluginName,
                    appSettingsService.getPluginRecommendedJVMArgs(pluginName));
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения рекомендуемых параметров запуска для расширения " + pluginName);
            log.error(result.getMessage(), e);
            return result;
        }
    }


    @PostMapping(value = "plugin/jvm")
    @ApiOperation(value = "Установка параметров JVM для расширения")
    public Result setPluginJvmArgs(@RequestParam("pluginName") String pluginName,
                                   @RequestBody(required = false) String args) {
        log.info("Установка параметров JVM для расширения " + pluginName);

        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            // The body is optional here, so a request without one passes args to the service as
            // null. pluginName is still required, because @RequestParam defaults to required.
            appSettingsService.setPluginJVMArgs(pluginName, args);
            return new Result(0, "Установлены параметры JVM для расширения " + pluginName);
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка установки параметров JVM для расширения " + pluginName);
            log.error(result.getMessage(), e);
            return result;
        }
    }


}
