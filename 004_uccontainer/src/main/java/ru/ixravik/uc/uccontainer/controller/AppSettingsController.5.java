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
import org.springframework.web.bind.annotation.RestController;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;

/**
 * Application settings REST controller, including the get and set endpoints
 * for the auto-update flags of classifiers, shell and plugins.
 */
@RestController
@RequestMapping("app-settings")
@Api(
        value = "Управление настройками приложения",
        tags = "Управление настройками приложения")
@SwaggerDefinition(
        tags = {@Tag(name = "Управление настройками приложения", description = "Настройки приложения")})
public class AppSettingsController {

    private static final Logger log = LoggerFactory.getLogger(AppSettingsController.class);

    private final AppSettingsService appSettingsService;

    /**
     * Установка признака автоматического обновления загруженных классификаторов
     */
    @PostMapping(value = "upd-settings/classifier/autoupdate")
    @ApiOperation(value = "Установка признака автоматического обновления загруженных классификаторов")
    public Result setClassifierAutoupdate(@RequestBody(required = true) Boolean isAutoupdate) {
        // Every failure is caught here and reported as a Result with code 1, so callers get an
        // ordinary response rather than an exception and must check the code to tell success from
        // failure.
        try {
            appSettingsService.setClassifierAutoupdate(isAutoupdate);
            // Logged only after the service call returns, so the log records values that were
            // actually accepted, not merely requested.
            log.info("Автоматическое обновление классификаторов: " + isAutoupdate);
            // Code 0 means the flag was set; this result carries no payload, unlike the getters.
            return new Result(0, "Установлен признак автоматического обновления классификаторов");
        } catch (Exception e) {
            log.error("Ошибка установки признака автоматического обновления классификаторов", e);
            // The exception is logged with its stack trace above, but only a fixed message goes
            // back to the caller.
            return new Result(1, "Ошибка установки признака автоматического обновления классификаторов");
        }
    }

    /**
     * Получение признака автоматического обновления загруженных классификаторов
     */
    @GetMapping(value = "upd-settings/classifier/autoupdate")
    @ApiOperation(value = "Получение признака автоматического обновления загруженных классификаторов")
    public Result getClassifierAutoupdate() {
        try {
            // The service result is passed through as a Boolean object without unboxing, so it is
            // forwarded exactly as the service returned it.
            Boolean isAutoupdate = appSettingsService.isClassifierAutoupdate();
            log.info("Запрошен признак автоматического обновления загруженных классификаторов: " + isAutoupdate);
            // The flag is returned as the Result payload, so clients read the value from there,
            // not from the message text.
            return new Result(0, "Автоматическое обновление загруженных классификаторов", isAutoupdate);
        } catch (Exception e) {
            log.error("Ошибка получения признака автоматического обновления классификаторов", e);
            return new Result(1, "Ошибка получения признака автоматического обновления классификаторов");
        }
    }

    /**
     * Установка признака автоматического обновления оболочки
     */
    @PostMapping(value = "upd-settings/shell/autoupdate")
    @ApiOperation(value = "Установка признака автоматического обновления оболочки")
    public Result setShellAutoupdate(@RequestBody(required = true) Boolean isAutoupdate) {
        try {
            // Same contract as the classifier setter: the body is a bare JSON boolean and errors
            // come back as code 1.
            appSettingsService.setShellAutoupdate(isAutoupdate);
            log.info("Автоматическое обновление оболочки: " + isAutoupdate);
            return new Result(0, "Установлен признак автоматического обновления оболочки");
        } catch (Exception e) {
            log.error("Ошибка установки признака автоматического обновления оболочки", e);
            return new Result(1, "Ошибка установки признака автоматического обновления оболочки");
        }
    }

    /**
     * Получение признака автоматического обновления оболочки
     */
    @GetMapping(value = "upd-settings/shell/autoupdate")
    @ApiOperation(value = "Получение признака автоматического обновления оболочки")
    public Result getShellAutoupdate() {
        try {
            Boolean isAutoupdate = appSettingsService.isShellAutoupdate();
            log.info("Запрошен признак автоматического обновления оболочки: " + isAutoupdate);
            return new Result(0, "Автоматическое обновление оболочки", isAutoupdate);
        } catch (Exception e) {
            log.error("Ошибка получения признака автоматического обновления оболочки", e);
            return new Result(1, "Ошибка получения признака автоматического обновления оболочки");
        }
    }

    /**
     * Установка признака автоматической загрузки обновлений расширений
     */
    @PostMapping(value = "upd-settings/plugin/autoupdate")
    @ApiOperation(value = "Установка признака автоматической загрузки обновлений расширений")
    public Result setPluginAutoupdate(@RequestBody(required = true) Boolean isAutoupdate) {
        try {
            // The log and message text speak of updating plugins, while the operation describes
            // automatic download of plugin updates; both refer to this one flag.
            appSettingsService.setPluginAutoupdate(isAutoupdate);
            log.info("Автоматическое обновление расширений: " + isAutoupdate);
            return new Result(0, "Установлен признак автоматического обновления расширений");
        } catch (Exception e) {
            log.error("Ошибка установки признака автоматического обновления расширений", e);
            return new Result(1, "Ошибка установки признака автоматического обновления расширений");
        }
    }

    /**
     * Получение признака автоматической загрузки обновлений расширений
     */
    @GetMapping(value = "upd-settings/plugin/autoupdate")
    @ApiOperation(value = "Получение признака автоматической загрузки обновлений расширений")
    public Result getPluginAutoupdate() {
        try {
            Boolean isAutoupdate = appSettingsService.isPluginAutoupdate();
            log.info("Запрошен признак автоматического обновления расширений: " + isAutoupdate);
            return new Result(0, "Автоматическое обновление расширений", isAutoupdate);
        } catch (Exception e) {
            log.error("Ошибка получения признака автоматического обновления расширений", e);
            return new Result(1, "Ошибка получения признака автоматического обновления расширений");
        }
    }


}
