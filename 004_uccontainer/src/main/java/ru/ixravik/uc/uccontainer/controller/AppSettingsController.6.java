package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.profiledb.ProfileDBProcessor;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.SignerReplacementService;
import ru.ixravik.uc.uccontainer.service.SignersRolesService;

@SwaggerDefinition(tags = @Tag(name = "Управление настройками приложения", description = "Настройки приложения"))
@Api(value = "Управление настройками приложения", tags = {"Управление настройками приложения"})
@RestController
@RequestMapping(value = "app-settings")
public class AppSettingsController {
    private final static Logger log = LoggerFactory.getLogger(AppSettingsController.class);

    private final SignerReplacementService signerReplacementService;
    private final SignersRolesService signersRolesService;
    private final AppSettingsService appSettingsService;
    private final ProfileDBProcessor profileDbProcessor;
    private final DeltaSecurityService securityService;

    @PostMapping(value = "upd-settings/plugin/autoinstall")
    @ApiOperation(value = "Установка признака автоматической установки обновлений расширений")
    public Result setPluginAutoinstall(@RequestBody(required = true) Boolean isAutoinstall) {
        try {
            appSettingsService.setPluginAutoinstall(isAutoinstall);
            log.info("Автоматическое обновление расширений: " + isAutoinstall);
            return new Result(0, "Установлен признак автоматического обновления расширений");
        } catch (Exception e) {
            log.error("Ошибка установки признака автоматического обновления расширений", e);
            return new Result(1, "Ошибка установки признака автоматического обновления расширений");
        }
    }

    @GetMapping(value = "upd-settings/plugin/autoinstall")
    @ApiOperation(value = "Получение признака автоматической установки обновлений расширений")
    public Result getPluginAutouinstall() {
        try {
            Boolean isAutoinstall = appSettingsService.isPluginAutoinstall();
            log.info("Запрошен признак автоматической установки обновления расширений: " + isAutoinstall);
            return new Result(0, "Автоматическая установка расширений", isAutoinstall);
        } catch (Exception e) {
            log.error("Ошибка получения признака автоматической установки обновлений расширений", e);
            return new Result(1, "Ошибка получения признака автоматической установки обновлений расширений");
        }
    }

    @PostMapping(value = "theme")
    @ApiOperation(value = "Сохранение выбранной цветовой темы")
    public Result setTheme(@RequestBody String theme) {
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        try {
            appSettingsService.setTheme(theme);
            log.info("Выбрана цветовая тема "+theme);
            return new Result(0, "Выбрана цветовая тема "+theme);
        } catch (Exception e) {
            log.error("Ошибка сохранения цветовой темы");
            return new Result(1, "Ошибка сохранения цветовой темы");
        }
    }

    @GetMapping(value = "theme")
    @ApiOperation(value = "Получение цветовой темы")
    public Result getTheme() {
        log.info("Запрошена цветовая тема");
        try {
            return new Result(0, "Получена цветовая тема", appSettingsService.getTheme());
        } catch (Exception e) {
            log.error("Ошибка получения цветовой темы");
            return new Result(1, "Ошибка получения цветовой темы");
        }
    }

    @PostMapping(value = "title")
    @ApiOperation(value = "Установка текста заголовка окна")
    public Result setTitle(@RequestBody(required = true) String title) {
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            appSettingsService.setWindowTitle(title);
            log.info("Установлен текст заголовка окна " + title);
            return new Result(0, "Установлен текст заголовка окна " + title);
        } catch (Exception e) {
            log.error("Ошибка сохранения текста заголовка окна");
            return new Result(1, "Ошибка сохраненя текста заголовка окна");
        }
    }

    @GetMapping(value = "title")
    @ApiOperation(value = "Получение текста заголовка")
    public Result getTitle() {
        log.info("Запрошен текст заголовка окна");
        try {
            return new Result(0, "Получен текст заголовка окна", appSettingsService.getWindowTitle());
        } catch (Exception e) {
            log.error("Ошибка получения текста заголовка окна");
            return new Result(1, "Ошибка получения текста заголовка окна");
        }
    }

    @GetMapping(value = "signer-replacement/sign-type-roles")
    @ApiOperation(value = "Получение списка ролей подписантов")
    public Result getSignTypeRoleList(@RequestParam(required = false) boolean isAllSignersRoles) {
        log.info("get signer-replacement/sign-type-roles");
        try {
            if (isAllSignersRoles) {
                return signersRolesService.getAllSignersRoles();
            } else {

                return signersRolesService.getActualSignersRoles();
            }
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения списка ролей подписантов");
            log.error(result.getMessage());
            return result;
        }
    }

    @GetMapping(value = "signer-replacement/list")
    @ApiOperation(value = "Получение списка замещения подписантов")
    public Result getSignerReplacementList() {
        log.info("Запрошен список подписантов");
        //проверка привилегий администратора системы
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            return new Result(0, "Получен список подписантов",
                    signerReplacementService.getMaskedPinSignerReplacementList());
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения списка замещения подписантов");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    @GetMapping(value = "signer-replacement/users-fio")
    @ApiOperation(value = "Получение списка ФИО пользователей активного профиля замещения подписантов")
    public Result getUserFioActiveProfileList() {
        log.info("Запрошен список ФИО активных профилей пользователей для подписантов");

        //проверка привилегий администратора системы
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {

            return new Result(0, "Получен список ФИО активных профилей пользователей для подписантов",
                    profileDbProcessor.getUsersFioActiveProfileDto());
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения списка замещения подписантов");
            log.error(result.getMessage(), e);
            return result;
        }
    }

}
