package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettingsDto;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.MaskPasswordService;
import ru.ixravik.uc.uccontainer.service.ReceivingEmailService;
import ru.ixravik.uc.uccontainer.service.SendingEmailService;

/**
 * REST endpoints that read and save the application's mail, catalog and directory settings.
 */
@SwaggerDefinition(
        tags = {
                @Tag(name = "Управление настройками приложения", description = "Настройки приложения")
        }
)
@Api(value = "Управление настройками приложения", tags = "Управление настройками приложения")
@RestController
@RequestMapping("app-settings")
public class AppSettingsController {

    private static final Logger log = LoggerFactory.getLogger(AppSettingsController.class);

    //Подключаем сервис, который собственно и знает, как слать/получать e-mail (например, SendingEmailService).
    private final SendingEmailService sendingEmailService;
    private final ReceivingEmailService receivingEmailService;

    private final AppSettingsService appSettingsService;

    private final DeltaSecurityService securityService;

    // This service is injected into the field, unlike the final services above it.
    @Autowired
    private MaskPasswordService maskPasswordService;


    /**
     * Сохранение параметров почтового соединения
     * @param systemMailSettingsDto - параметры почтового соединения, которые нужно сохранить
     * @return Result(0) - в случае успеха, Result(1) - в случае получения исключения.
     */
    @ApiOperation(value = "Сохранение параметров почтового соединения (СВК)")
    @PostMapping("email-connection-params")
    public Result setEmailSettings(@RequestBody SystemMailSettingsDto systemMailSettingsDto){
        // strMethod is only logged, as a trace of which endpoint was called.
        final String strMethod = "POST app-settings/email-connection-params";
        log.info(strMethod);
        // The admin check must come before any read or write. A non-zero result is returned as is,
        // so the caller gets the security service's own code and message rather than 0 or 1.
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            // Email settings are saved through maskPasswordService, not appSettingsService. Both
            // connection checks go through the same service before they use the settings.
            maskPasswordService.saveMaskedPasswordSystemEmailSettings(systemMailSettingsDto);
            String mess = "Сохранены параметры почтового соединения для приема квитанций";
            log.info(mess);
            return new Result(0,mess);
        } catch (Exception e) {
            String errMsg = "Ошибка сохранения параметров почтового соединения для приема квитанций";
            log.error(errMsg, e);
            // Only the fixed text reaches the client. The exception detail goes to the log alone.
            return new Result(1, errMsg);
        }

    }

    /**
     * Проверка соединения с почтовым сервером на отправку писем
     *
     * @param systemMailSettings - настройки почтового сервера, которые нужно проверить
     * @return результат проверки.
     */
    @ApiOperation(value = "Проверка соединения с почтовым сервером на отправку")
    @PostMapping("check-email-connection-for-send")
    public Result checkEmailConnectionForSend(@RequestBody SystemMailSettingsDto systemMailSettings){
        final String strMethod = "POST app-settings/check-email-connection-for-send";
        log.info(strMethod);

        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }

        log.info("Проверка соединения с почтовым сервером на отправку");
        // The parameter is reassigned to whatever restoreEmailSettingsMaskedPassword returns, so
        // the send check runs on that object and not on the request body as sent.
        systemMailSettings = maskPasswordService.restoreEmailSettingsMaskedPassword(systemMailSettings);
        // This call has no try/catch. Whatever Result the sending service builds goes back
        // unchanged, and any exception it throws leaves this method instead of becoming Result(1).
        return sendingEmailService.checkEmailConnectionForSend(systemMailSettings);
    }


    /**
     * Проверка соединения с почтовым сервером на прием
     * @param systemMailSettings - настройки почтового сервера, которые нужно проверить
     * @return результат проверки.
     */
    @ApiOperation(value = "Проверка соединения с почтовым сервером на прием")
    @PostMapping("check-email-connection-for-receive")
    public Result checkEmailConnectionForReceive(@RequestBody SystemMailSettingsDto systemMailSettings){
        final String strMethod = "POST app-settings/check-email-connection-for-receive";
        log.info(strMethod);

        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }

        log.info("Проверка соединения с почтовым сервером на прием");
        // The parameter is reassigned to whatever restoreEmailSettingsMaskedPassword returns, so
        // the receive check runs on that object and not on the request body as sent.
        systemMailSettings = maskPasswordService.restoreEmailSettingsMaskedPassword(systemMailSettings);
        // This call has no try/catch. Whatever Result the receiving service builds goes back
        // unchanged, and any exception it throws leaves this method instead of becoming Result(1).
        return receivingEmailService.checkEmailConnectionForReceive(systemMailSettings);
    }

    /**
     * Получение настроек для каталогов сканирования/отправки файлов.
     *
     * @return - объект с настройками каталогов при успешном получении.
     */
    @ApiOperation(value = "Запрос каталогов для приема/отправки документов")
    @GetMapping("catalog-settings")
    public Result getCatalogSettings(){
        log.info("Запрошены каталоги для приема/отправки документов");
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            // On success the catalog settings object is the third argument of Result, next to code
            // 0.
            return new Result(0, "Получены каталоги для приема/отправки документов",
                    appSettingsService.getSystemCatalogSettings());
        } catch (Exception e) {
            log.error("Ошибка получения каталогов для приема/отправки документов", e);
            return new Result(1, "Ошибка получения каталогов для приема/отправки документов");
        }
    }

    /**
     * Установка настроек каталогов для приема/отправки документов.
     *
     * @param systemCatalogSettings - объект с пользовательскими настройками, который нужно сохранить.
     * @return Result
     */
    @ApiOperation("Установка каталогов для приема/отправки документов")
    @PostMapping("catalog-settings")
    public Result setCatalogSettings(@RequestBody SystemCatalogSettings systemCatalogSettings){
        // This is the only endpoint that does not log its method line before the admin check.
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            appSettingsService.saveSystemCatalogSettings(systemCatalogSettings);
            log.info("Сохранены каталоги для приема/отправки документов");
            return new Result(0,"Сохранены каталоги для приема/отправки документов");
        } catch (Exception e) {
            log.error("Ошибка сохранения каталогов для приема/отправки документов", e);
            return new Result(1,"Ошибка сохранения сохранения каталогов для приема/отправки документов");
        }
    }

    /**
     * Запрос каталога файлового хранилища.
     *
     * @return Result
     */
    @ApiOperation("Запрос директории файлового хранилища")
    @GetMapping("storage-dir")
    public Result getStorageDir() {
        final String strMethod = "GET app-settings/storage-dir";
        log.info(strMethod);
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            // The storage path is sent as its toString() form. If getStoragePath() returns null,
            // the NullPointerException is caught below and the client gets Result(1).
            return new Result(0, "Получена директория файлового хранилища",
                    appSettingsService.getStoragePath().toString());
        } catch (Exception e) {
            log.error("Ошибка получения директории файлового хранилища", e);
            return new Result(1, "Ошибка получения директории файлового хранилища");
        }
    }

    /**
     * Установка каталога файлового хранилища.
     *
     * @param storageDir - каталог файлового хранилища, который нужно сохранить
     * @return Result
     */
    @ApiOperation("Установка директории файлового хранилища")
    @PostMapping("storage-dir")
    public Result setStorageDir(@RequestBody(required = false) String storageDir){
        // Because the body is optional (required = false), storageDir is null when no body is
        // sent. It is passed to saveStorageDir unchanged.
        final String strMethod = "POST app-settings/storage-dir";
        log.info(strMethod);
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            // Any exception from the save, including one caused by a null or unusable path, is
            // turned into Result(1) below.
            appSettingsService.saveStorageDir(storageDir);
            log.info("Сохранена директория файлового хранилища");
            return new Result(0,"Сохранена директория файлового хранилища");
        } catch (Exception e) {
            log.error("Ошибка сохранения директории файлового хранилища", e);
            return new Result(1,"Ошибка сохранения файлового хранилища");
        }
    }

    /**
     * Установка каталога архива.
     * @param archiveDir полный путь к каталогу
     * @return если успешно, то Result с кодом 0, иначе код 1
     */
    @ApiOperation("Установка директории архива")
    @PostMapping("archive-dir")
    public Result setArchiveDir(@RequestBody(required = false) String archiveDir){
        // Because the body is optional (required = false), archiveDir is null when no body is
        // sent. It is passed to saveArchiveDir unchanged.
        final String strMethod = "POST app-settings/archive-dir";
        log.info(strMethod);
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            appSettingsService.saveArchiveDir(archiveDir);
            String message = "Сохранена директория архива";
            log.info(message);
            return new Result(0,message);
        } catch (Exception e) {
            String message =  "Ошибка сохранения директории архива";
            log.error(message,e);
            return new Result(1,message);
        }
    }

    /**
     * Получение каталога архива
     * @return если успешно, то Result с кодом 0 и каталогом архива, иначе код 1
     */
    @ApiOperation("Запрос директории архива")
    @GetMapping(value = "archive-dir")
    public Result getArchDir(){
        final String strMethod = "GET app-settings/archive-dir";
        log.info(strMethod);
        // No checkAdminAccess call is made before this read.
        try {
            String archiveDir = appSettingsService.getArchPathForUI();
            String message = "Получена директория архива";
            return new Result(0,message,archiveDir);

        } catch (Exception e){
            String message = "Ошибка получения директории архива";
            log.error(message,e);
            // Unlike the other endpoints, this error result adds the exception message after a
            // colon. For example, a failure with message "x" returns "Ошибка получения директории
            // архива:x".
            return new Result(1,message + ":" + e.getMessage() );
        }
    }


}
