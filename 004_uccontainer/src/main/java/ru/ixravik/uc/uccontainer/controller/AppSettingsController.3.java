package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.MaskPasswordService;
import ru.ixravik.uc.uccontainer.web.SkziAdapterService;

/**
 * REST endpoints that manage Signatura system keys, their recipient certificates
 * and the connection settings of remote SKZI adapters.
 */
@RestController
@Api(
        tags="Управление настройками приложения",
        value="Управление настройками приложения"
)
@SwaggerDefinition(tags = {
        @Tag(name = "Управление настройками приложения", description = "Настройки приложения")
}
)
@RequestMapping(value = {"app-settings"})
public class AppSettingsController {
    private static final Logger log = LoggerFactory.getLogger(AppSettingsController.class);

    private final SkziAdapterService skziAdapterService;
    private final AppSettingsService appSettingsService;
    private final DeltaSecurityService securityService;

    @Autowired
    private MaskPasswordService maskPasswordService;


    @PostMapping("signatura-recipients-certificates-by-profile")
    @ApiOperation("Список сертификатов получателей по имени профиля Сигнатуры")
    public Result getRecipientsCertificatesOfKey(@RequestBody SignaturaSystemKey signaturaSystemKey) {
        log.info("POST app-settings/signatura-recipients-certificates-by-profile: {}", signaturaSystemKey);
        return skziAdapterService.getRecipientsCertificatesOfKey(signaturaSystemKey);
    }

    @GetMapping("signatura-system-keys-and-certs-from-settings")
    @io.swagger.annotations.ApiParam("Возвращает список ключей Сигнатуры из системных настроек вместе с сертификатами получателей")
    public ResponseEntity<?> getAllSignaturaSystemKeysAndCerts(
            @RequestParam(value = "pluginId", required = false) String pluginId,
            @RequestParam(value = "regNumOrg", required = false) String regNumOrg) {
        
        log.info("GET app-settings/signatura-system-keys-and-certs: pluginId={}, regNumOrg={}", pluginId, regNumOrg);
        
        try {
            return ResponseEntity.ok()
                    .body(skziAdapterService.getSinaturaSystemKeysDtoByPluginIdAndRegNumOrgFromSettings(pluginId, regNumOrg));
        } catch (Exception e) {
            log.error("Ошибка при получении списка ключей Сигнатуры из системных настроек", e);
            return ResponseEntity.status(500)
                    .body("Ошибка при получении списка ключей Сигнатуры из системных настроек. " + e.getMessage());
        }
    }

    @GetMapping("signatura-key-recipients-certificates")
    @ApiOperation("Получить актуальные сертификаты получателей ЭС для указанного ключа путем запроса адаптера СКЗИ")
    public Result getSignaturaRecipientsCertsByKeynameCallAdapter(@RequestParam("keyName") String keyName) {
        log.info("GET app-settings/signatura-key-recipients-certificates");
        Result result = securityService.checkAnonymService();
        if (result.getResultCode() != 0) {
            return result;
        }

        return skziAdapterService.getSignaturaRecipientsCertificatesByKeynameCallingAdapter(keyName);
    }


    @GetMapping("signatura-system-keys")
    @ApiOperation("Запрос списка ключей Сигнатуры из системных настроек")
    public Result getSignaturaSystemKeys() {
        log.info("GET app-settings/signatura-system-keys");

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            return new Result(0,
                    "Получен список ключей СКАД Сигнатура из системных настроек",
                    maskPasswordService.getMaskedPinAllSignaturaSystemKeys());
        } catch (Exception e) {
            log.error("Ошибка получения списка ключей СКАД Сигнатура", e);
            return new Result(1, "Ошибка получения списка ключей СКАД Сигнатура");
        }
    }

    @GetMapping("signatura-system-key")
    @ApiOperation("Запрос ключа Сигнатуры из системных настроек по имени")
    public Result getSignaturaSystemKeyByName(@RequestParam("keyName") String keyName) {
        log.info("GET app-settings/signatura-system-key: keyName={}", keyName);

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            return new Result(0,
                    "Получены ключ СКАД Сигнатура по имени",
                    appSettingsService.getSignaturaSystemKeyByName(keyName));
        } catch (Exception e) {
            log.error("Ошибка получения ключа СКАД Сигнатура по имени", e);
            return new Result(1, "Ошибка получения ключа СКАД Сигнатура по имени");
        }
    }

    @PostMapping("signatura-system-keys")
    @ApiOperation("Сохранение ключей Сигнатуры в системных настройках")
    public Result saveSignaturaSystemKeys(
            @RequestBody List<SignaturaSystemKey> signaturaSystemKeys) {
        log.info("POST app-settings/signatura-system-keys");

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            maskPasswordService.saveMaskedPinSignaturaSystemKeys(signaturaSystemKeys);
            String msg = "Сохранены ключи Сигнатуры в системных настройках";
            log.info(msg);
            return new Result(0, msg);
        } catch (Exception e) {
            String errorMsg = "Ошибка сохранения ключа СКАД Сигнатура";
            log.error(errorMsg, e);
            return new Result(1, errorMsg + e.getMessage());
        }
    }


    @PostMapping("signatura-system-key")
    @ApiOperation("Сохранение ключа Сигнатуры в системных настройках")
    public Result saveSignaturaSystemKey(
            @RequestBody SignaturaSystemKey signaturaSystemKey) {
        log.info("POST app-settings/signatura-system-key");

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            appSettingsService.saveSignaturaSystemKey(
                    maskPasswordService.restoreMaskedPin(signaturaSystemKey)
            );
            String msg = "Сохранен ключ Сигнатуры в системных настройках";
            log.info(msg);
            return new Result(0, msg);
        } catch (Exception e) {
            String errorMsg = "Ошибка сохранения ключа СКАД Сигнатура";
            log.error(errorMsg, e);
            return new Result(1, errorMsg + e.getMessage());
        }
    }

    @DeleteMapping("signatura-system-keys")
    @ApiOperation("Удаление ключа Сигнатуры из системных настроек")
    public Result deleteSignaturaSystemKey(@RequestParam("keyNames") List<String> keyNames) {
        log.info("DELETE app-settings/singnatura-system-keys");

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            appSettingsService.deleteSignaturaSystemKeys(keyNames);
            return new Result(0, "Ключ удален успешно");
        } catch (Exception e) {
            String errorMsg = "Ошибка при удалении ключа Сигнатура в системных настройках";
            log.error(errorMsg, e);
            return new Result(1, errorMsg + e.getMessage());
        }
    }

    @PostMapping("signatura-init-check-by-profile")
    @ApiOperation("Проверка инициализации профиля СКАД Сигнатура")
    public Result signaturaInitCheck(@RequestBody SignaturaSystemKey signaturaSystemKey) {
        log.info("POST app-settings/signatura-init-check-by-profile: {}", signaturaSystemKey);

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            return skziAdapterService.signaturaInitCheckByProfile(
                    maskPasswordService.restoreMaskedPin(signaturaSystemKey)
            );
        } catch (Exception e) {
            log.error("Ошибка при инициализации СКАД Сигнатура по имени профиля", e);
            return new Result(1, "Ошибка проверки доступности сертификатов");
        }
    }

    @GetMapping("skzi-adapters")
    @ApiOperation("Возвращает параметры подключений к удаленным адаптерам СКЗИ")
    public Result getAdapterSkziConnectionSettings() {
        log.info("GET app-settings/skzi-adapters");

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            return new Result(0, "Параметры подключения к удаленному адаптеру СКЗИ",
                    appSettingsService.getAllSkziAdaptersConnectionSettingsDtos());
        } catch (Exception e) {
            log.error("Ошибка получения параметров подключения к удаленному адаптеру СКЗИ", e);
            return new Result(1, "Ошибка получения параметров подключения к удаленному адаптеру СКЗИ");
        }
    }
}
