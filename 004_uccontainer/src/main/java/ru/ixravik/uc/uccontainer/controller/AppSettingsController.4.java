package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.TelnetSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.SkziAdapterConnectionSettingsDto;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.MaskPasswordService;
import ru.ixravik.uc.uccontainer.service.telnet.TelnetSvkClientService;
import ru.ixravik.uc.uccontainer.web.SkziAdapterService;

@Api(value = "Управление настройками приложения", tags = "Управление настройками приложения")
@SwaggerDefinition(tags = {
        @Tag(name = "Управление настройками приложения", description = "Настройки приложения")
})
@RestController
@RequestMapping("app-settings")
public class AppSettingsController {

    private static final Logger log = LoggerFactory.getLogger(AppSettingsController.class);

    private final SkziAdapterService skziAdapterService;
    private final AppSettingsService appSettingsService;
    private final TelnetSvkClientService telnetSvkClientService;
    private final DeltaSecurityService securityService;

    @Autowired private MaskPasswordService maskPasswordService;

    @PostMapping("skzi-adapters")
    @ApiOperation(value = "Сохранение параметров подключений к удаленным адаптерам СКЗИ")
    public Result saveAdapterSkziConnectionSettings(@RequestBody List<SkziAdapterConnectionSettingsDto> adaptersSettingsDtos) {
        log.info("POST app-settings/skzi-adapters");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        try {
            appSettingsService.saveAllSkziAdaptersConnectionSettingsDtos(adaptersSettingsDtos);
            log.info("Сохранены параметры подключения к удаленному адаптеру СКЗИ");
            return new Result(0, "Сохранены параметры подключения к удаленному адаптеру СКЗИ");
        } catch (Exception e) {
            log.error("Ошибка сохранения параметров подключения к удаленному адаптеру СКЗИ", e);
            return new Result(1, "Ошибка сохранения параметров подключения к удаленному адаптеру СКЗИ");
        }
    }

    @DeleteMapping("skzi-adapters")
    @ApiOperation(value = "Удаление параметров подключений к удаленным адаптерам СКЗИ")
    public Result deleteAdapterSkziConnectionSettings(@RequestParam("names") List<String> names) {
        log.info("DELETE app-settings/skzi-adapters");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        try {
            return appSettingsService.deleteSkziAdaptersConnectionSettingsByNames(names);
        } catch (Exception e) {
            log.error("Ошибка удаления параметров подключений к удаленным адаптерам СКЗИ", e);
            return new Result(1, "Ошибка удаления параметров подключений к удаленным адаптерам СКЗИ");
        }
    }

    @GetMapping("skzi-adapter-ping")
    @ApiOperation("Проверка доступности адаптера СКЗИ по имени ключа.")
    public Result pingAdapter(@RequestParam("keyName") String keyName) {
        log.info("GET app-settings/skzi-adapter-ping: keyName={}", keyName);
        return skziAdapterService.pingAdapterByKeyName(keyName);
    }

    @PostMapping("skzi-adapter-connection-test")
    @ApiOperation(value = "Проверка соединения с адаптером СКЗИ")
    public Result checkSkziAdapterConnection(
           @RequestBody SkziAdapterConnectionSettingsDto adapterSettingsDto) {
        log.info("POST app-settings/plugin-skzi-connection-test");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        return skziAdapterService.connectionRemoteAdapterTestFromAppSettings(adapterSettingsDto);
    }

    @GetMapping("use-separated-skzi-adapters")
    @ApiOperation(value = "Режим использования удаленных адаптеров СКЗИ")
    public Result isUseSeparatedSkziAdapters() {
        log.info("GET app-settings/use-separated-skzi-adapters");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        return new Result(0, "Использование удаленных адаптеров СКЗИ", appSettingsService.isUseSeparatedSkziAdapters());
    }

    @PostMapping("use-separated-skzi-adapters")
    @ApiOperation(value = "Переключение режима использования удаленных адаптеров СКЗИ")
    public Result setUseSeparatedSkziAdapters(@RequestBody Boolean use) {
        log.info("POST app-settings/use-separated-skzi-adapters: use={}", use);
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        appSettingsService.setUseSeparatedSkziAdapters(use);
        return new Result(0, "Использование удаленных адаптеров СКЗИ", appSettingsService.isUseSeparatedSkziAdapters());
    }

    @GetMapping("telnet-settings")
    @ApiOperation("Запрос настроек Telnet-авторизации СВК")
    public Result getTelnetSettings() {
        log.info("GET app-settings/telnet-settings");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        return new Result(0, "Получены настройки Telnet-авторизации", maskPasswordService.getMaskedPasswordTelnetSettings());
    }

    @PostMapping("telnet-settings")
    @ApiOperation("Сохранение настроек Telnet-авторизации СВК")
    public Result setTelnetSettings(@RequestBody TelnetSettings telnetSettings) {
        log.info("POST app-settings/telnet-settings");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        try {
            maskPasswordService.saveMaskedPasswordTelnetSettings(telnetSettings);
            log.info("Сохранены настройки Telnet-авторизации");
            return new Result(0, "Сохранены настройки Telnet-авторизации СВК");
        } catch (Exception e) {
            log.error("Ошибка сохранения настроек Telnet-авторизации СВК", e);
            return new Result(1, "Ошибка сохранения настроек Telnet-авторизации СВК. " + e.getMessage());
        }
    }

    @PostMapping("check-and-authenticate-telnet")
    @ApiOperation(value = "Ручная проверка и выполнение Telnet-авторизации",
            notes = "Необходим для проверки корректности параметров перед их сохранением или для срочной авторизации.")
    public Result checkTelnetAuthorisationAndRefresh(@RequestBody TelnetSettings telnetSettings) {
        log.info("POST app-settings/check-and-authenticate-telnet");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        return telnetSvkClientService.checkAndAuthenticateTelnet(maskPasswordService
                .restoreMaskedPasswordTelnet(telnetSettings));
    }

    @PostMapping("upd-settings")
    @ApiOperation("Установка адреса центра обновлений")
    public Result setUpdUrlSettings(@RequestBody(required = false) String updUrl) {

        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        try {
            appSettingsService.setUpdateUrl(updUrl);
            log.info("Сохранен адрес центра обновлений");
            return new Result(0, "Сохранен адрес центра обновлений");
        } catch (Exception e) {
            log.error("Ошибка сохранения адреса центра обновлений");
            return new Result(1, "Ошибка сохранения адреса центра обновлений");
        }
    }

    @GetMapping("upd-settings")
    @ApiOperation("Запрос адреса центра обновлений")
    public Result getUpdUrlSettings() {

        log.info("Запрошены адрес центра обновлений");
        try {
            return new Result(0, "Получен адрес центра обновлений", appSettingsService.getUpdateUrl());
        } catch (Exception e) {
            log.error("Ошибка получения адреса центра обновлений");
            return new Result(1, "Ошибка получения адреса центра обновлений");
        }
    }

}
