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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.MaskPasswordService;
import ru.ixravik.uc.uccontainer.service.OrganizationService;

@Api(value = "Управление настройками приложения", tags = "Управление настройками приложения")
@SwaggerDefinition(tags = {
    @Tag(name = "Управление настройками приложения", description = "Настройки приложения")
})
@RestController
@RequestMapping("app-settings")
public class AppSettingsController {
    
    private final AppSettingsService appSettingsService;
    private final OrganizationService organizationService;
    private final DeltaSecurityService securityService;
    private static final Logger log = LoggerFactory.getLogger(AppSettingsController.class);

    @Autowired
    private MaskPasswordService maskPasswordService;

    /**
     * Получить список сертификатов получателей
     */
    @ApiOperation("Получение списка сертификатов получателей")
    @GetMapping("cryptopro/receivercertlist")
    public Result getReceiverCertList() {
        log.info("Получение списка сертификатов получателей");
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }
        
        try {
            return new Result(0, "Cписок сертификатов получателей", appSettingsService.getReceiverCertList());
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения списка сертификатов получателей");
            log.error(result.getMessage(), e);
            return result;
        }
    }
    
    /**
     * Установить список сертификатов получателей
     */
    @ApiOperation("Установка списка сертификатов получателей")
    @PostMapping("cryptopro/receivercertlist")
    public Result setReceiverCertList(@RequestBody(required = true) List<ReceiverCertDto> receiverCertList) {
        log.info("Установка списка сертификатов получателей");
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }
        
        try {
            appSettingsService.setReceiverCertList(receiverCertList);
            return new Result(0, "Установлен список сертификатов получателей");
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка установки списка сертификатов получателей");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    
    /**
     * Проверить активность сервиса почтовой рассылки
     */
    @ApiOperation("Активность сервиса рассылки почтовых уведомлений")
    @GetMapping("notification/use-mail-notice-service")
    public Result isUseMailNoticeService() {
        log.info("GET app-settings/notification/use-mail-notice-service");
        return new Result(
                0, 
                "Активность сервиса рассылки почтовых уведомлений", 
                appSettingsService.isUseMailNoticeService()
        );
    }    
    
    /**
     * Проверить активность рассылки почтовых уведомлений об обновлениях.
     */
    @ApiOperation("Активность рассылки почтовых уведомлений об обновлениях")
    @GetMapping("notification/send-update-info")
    public Result isUseMailUpdateInfoService() {
        log.info("GET notification/send-update-info");
        return new Result(
                0, 
                "Активность рассылки почтовых уведомлений об обновлениях", 
                appSettingsService.isUseMailUpdateInfo()
        );
    }    
    
    /**
     * Включение/отключение рассылки почтовых уведомлений об обновлениях.
     */
    @ApiOperation("Активность рассылки почтовых уведомлений об обновлениях")
    @PostMapping("notification/send-update-info")
    public Result setUseMailUpdateInfoService(@RequestBody Boolean on) {
        log.info("POST notification/send-update-info");
        appSettingsService.setUseMailUpdateInfo(on);
        return new Result(
                0, 
                "Установка признака почтовой рассылки об обновлениях" 
        );
    }    
    
    /**
     * Получить список получателей почтовых уведомлений об обновлениях.
     */
    @ApiOperation("Список рассылки почтовых уведомлений об обновлениях")
    @GetMapping("notification/send-update-info/recipients")
    public Result getMailUpdateInfoRecipients() {
        log.info("GET notification/send-update-info/recipientlist");
        return new Result(
                0, 
                "Список рассылки почтовых уведомлений об обновлениях", 
                appSettingsService.getMailUpdateInfoRecipients()
        );
    }    
    
    /**
     * Установить список получателей почтовых уведомлений об обновлениях.
     */
    @ApiOperation("Список рассылки почтовых уведомлений об обновлениях")
    @PostMapping("notification/send-update-info/recipients")
    public Result setMailUpdateInfoRecipients(@RequestBody(required = false) String recipients) {
        log.info("POST notification/send-update-info/recipientlist");
        appSettingsService.setMailUpdateInfoRecipients(
                recipients
        );
        return new Result(
                0, 
                "Установка списка почтовой рассылки об обновлениях" 
        );
    }    
    
    
    
    /**
     * Получение настроек сервиса почтовых уведомлений
     */
    @GetMapping("notification/mailconfig")
    @ApiOperation("Получение настроек для рассылки почтовых уведомлений")
    public Result getNoticeMailConfig() {
        log.info("Получение настроек для рассылки почтовых уведомлений");
        if (securityService.hasAdminAccess()) {
            try {
                return new Result(0,
                        "Настройки почтовых уведомлений",
                        maskPasswordService.getMaskedPasswordMailNoticeConfig());
            } catch (Exception e) {
                Result result = new Result(1, "Ошибка получения настроек почтовых уведомлений");
                log.error(result.getMessage(), e);
                return result;
            }
        } else {
            log.error("Несанкционированный доступ к настройкам почтового сервиса рассылок");
            return new Result(1, "Недостаточно полномочий");
        }
    }

    /**
     * Запись  настроек сервиса почтовых уведомлений
     */
    @PostMapping("notification/mailconfig")
    @ApiOperation("Запись настроек для рассылки почтовых уведомлений")
    public Result setNoticeMailConfig(@RequestBody @ApiParam(name = "mailConfig", value = "Настройки почтовых уведомлений") MailNoticeConfigDto mailNoticeConfigDto) {
        log.info("Запись настроек для рассылки почтовых уведомлений");
        if (securityService.hasAdminAccess()) {
            try {
                maskPasswordService.setMaskedPasswordMailNoticeConfig(mailNoticeConfigDto);
                return new Result(
                        0,
                        "Настройки почтовых уведомлений сохранены");
            } catch (Exception e) {
                Result result = new Result(1, "Ошибка записи настроек почтовых уведомлений");
                log.error(result.getMessage(), e);
                return result;
            }
        } else {
            log.error("Несанкционированный доступ к установке настроек почтового сервиса рассылок");
            return new Result(1, "Недостаточно полномочий");
        }
    }
    
    
    
    @ApiOperation("Получение всех активных профилей организаций")
    @GetMapping("organizations-actual")
    public Result getAllActiveOrganizations() {
        log.info("GET app-settings/organizations-active:");
        return organizationService.getAllActiveOrganizations();
    }
    
    @ApiOperation("Получение всех архивных профилей организаций")
    @GetMapping("organizations-archive")
    public Result getAllArchivedOrganizations() {
        log.info("GET app-settings/organizations-archive:");
        return organizationService.getAllArchivedOrganizations();
    }
    
    @ApiOperation("Возвращает актуальные на настоящий момент времени реквизиты одной организации")
    @GetMapping("organization-actual-now")
    public Result getOrganizationActualNowByGuid(@ApiParam(
            name = "guid",
            value = "Идентификатор профиля организации") @RequestParam("guid") String guid
    ) {
        log.info("GET app-settings/organization-actual-now: guid={}", guid);
        return organizationService.getOrganizationActualNowByGuid(guid);
    }
    
}
