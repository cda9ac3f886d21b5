/*
 * Provides an HTTP interface to an operations journal. A caller starts an action and receives its
 * numeric id, then uses that id to attach events and to close the action with a final state. Other
 * endpoints install, replace or remove the action types registered for a plugin. Every handler
 * delegates to LoggerAPIService. Only four handlers turn service exceptions into HTTP status codes
 * (404 or 400 with an empty body); the begin, end and single-event handlers let any exception
 * propagate.
 */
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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.exception.LoggerAPIException;
import ru.ixravik.uc.uccontainer.exception.LoggerInstallActionException;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.dto.LoggerActionInfo;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;

@SwaggerDefinition(tags = {@Tag(description = "Протоколирование", name = "Журнал операций")})
@Api(value = "Журнал операций", tags = {"Журнал операций"})
@RestController
@RequestMapping(value = "/logger/api")
public class LoggerAPIController {

    // Written to only in the catch blocks, so that errors answered with a bare 400 still leave a
    // stack trace in the server log.
    private static final Logger log = LoggerFactory.getLogger(LoggerAPIController.class);

    @Autowired
    private LoggerAPIService loggerAPIService;

    @ApiOperation(value = "Запуск операции",
            notes = "Запуск операции",
            response = Long.class)
    @GetMapping(value = "/log-action-begin")
    public Long logActionBegExt(@RequestParam("actionTypeId")
                                @ApiParam(name = "actionTypeId", value = "Код операции", example = "INIT_APP")
                                String actionId,
                                @RequestParam(value = "msg", required = false)
                                @ApiParam(name = "msg", value = "Текст сообщения", example = "Hello world!")
                                String msg,
                                @RequestParam("extName")
                                @ApiParam(name = "extName", value = "Имя расширения", example = "plugin-example")
                                String extName,
                                @RequestParam("version")
                                @ApiParam(name = "version", value = "Версия расширения", example = "2.3.1")
                                String version,
                                @RequestParam(value = "remoteHost", required = false)
                                @ApiParam(name = "remoteHost", value = "Доменное имя или IP-адрес исполнителя операции", example = "192.168.0.5")
                                String remoteHost) {
        // An empty message is normalised to null, so the service sees the same value whether msg
        // was omitted or sent as "".
        if (msg != null && !msg.isEmpty()) {
            return loggerAPIService.beginAction(actionId, msg, extName, version, remoteHost);
        }
        return loggerAPIService.beginAction(actionId, null, extName, version, remoteHost);
    }

    @ApiOperation(value = "Получить тип операции по id",
            notes = "Получить тип операции по id",
            response = Long.class)
    @GetMapping(value = "/get-log-action-type-id")
    public ResponseEntity<String> getActionTypeById(@RequestParam("id") Long id) {
        try {
            return ResponseEntity.ok(loggerAPIService.getActionTypeById(id));
        } catch (LoggerAPIException notFoundException) {
            // LoggerAPIException is read as "no such type" and becomes a 404 with no body; any
            // other exception is not caught here.
            return ResponseEntity.notFound().build();
        }
    }

    @ApiOperation(value = "Завершение операции")
    @PostMapping(value = "/log-action-end")
    public void logActionEndExt(@RequestParam("actionId")
                                @ApiParam(name = "actionId", value = "Идентификатор операции", example = "1")
                                long actionId,
                                @RequestParam("msg")
                                @ApiParam(name = "msg", value = "Текст сообщения", example = "Hello world!")
                                String msg,
                                @RequestParam("actionStateId")
                                @ApiParam(name = "actionStateId", value = "Код состояния операции: 0 - выполняется, 1 - ошибка, 2 - предупреждение, 3 - выполнено", example = "1")
                                Integer actionStateId,
                                @RequestParam(value = "sendNotice", required = false)
                                @ApiParam(name = "sendNotice", value = "Признак отправки уведомления", example = "false")
                                Boolean sendNotice,
                                @RequestParam(value = "remoteHost", required = false)
                                @ApiParam(name = "remoteHost", value = "Доменное имя или IP-адрес исполнителя операции", example = "192.168.0.5")
                                String remoteHost) {
        // A missing sendNotice (null) collapses to false, so a notice is requested only when the
        // caller explicitly sends true.
        if (sendNotice != null && sendNotice) {
            loggerAPIService.endAction(actionId, msg, actionStateId, true, remoteHost);
        } else {
            loggerAPIService.endAction(actionId, msg, actionStateId, false, remoteHost);
        }
    }

    @ApiOperation(value = "Событие")
    @PostMapping(value = "/log-event")
    public void logEventExt(@RequestParam("actionId")
                            @ApiParam(name = "actionId", value = "Идентификатор операции, к которой принадлежит событие", example = "1")
                            long actionId,
                            @RequestParam("source")
                            @ApiParam(name = "source", value = "Источник события", example = "mail_service")
                            String source,
                            @RequestParam("msg")
                            @ApiParam(name = "msg", value = "Текст сообщения", example = "Hello world!")
                            String msg,
                            @RequestParam("eventStateId")
                            @ApiParam(name = "eventStateId", value = "Код типа события: 1 - ошибка, 2 - предупреждение, 3 - выполнено", example = "3")
                            Integer eventStateId,
                            @RequestParam(value = "remoteHost", required = false)
                            @ApiParam(name = "remoteHost", value = "Доменное имя или IP-адрес инициатора события", example = "192.168.0.5")
                            String remoteHost) {

        loggerAPIService.logEvent(actionId, source, msg, eventStateId, remoteHost);
    }

    @ApiOperation(value = "Сохранение списка событий")
    @PostMapping(value = "/log-events")
    public ResponseEntity<Void> logEvents(@RequestBody LogActionExt logActionExt) {
        try {
            loggerAPIService.logEvents(logActionExt);
            return ResponseEntity.ok().build();
        } catch (LoggerAPIException e) {
            log.error("Сохранение списка событий", e);
            // The failure is logged with its stack trace, but the client receives only an empty
            // 400.
            return ResponseEntity.badRequest().build();
        }
    }

    @ApiOperation(value = "Обновление справочника операций")
    @PostMapping(value = "/install-ext-actions")
    public ResponseEntity<Void> installExtAction(@RequestParam("pluginId") String pluginId,
                                                 @RequestParam("loggerActionTypesList") String loggerActionTypes) {
        try {
            loggerAPIService.installActions(pluginId, loggerActionTypes);
            return ResponseEntity.ok().build();
        } catch (LoggerInstallActionException e) {
            log.error("Обновление справочника операций", e);
            return ResponseEntity.badRequest().build();
        }
    }

    @ApiOperation(value = "Обновление справочника операций расширения")
    @PutMapping(value = "/install-plugin-actions")
    public ResponseEntity<Void> installPluginActions(@RequestParam("pluginId") String pluginId,
                                                 @RequestBody List<LoggerActionInfo> loggerActionTypes) {
        try {
            loggerAPIService.installActions(pluginId, loggerActionTypes);
            return ResponseEntity.ok().build();
        } catch (LoggerInstallActionException e) {
            log.error("Обновление справочника операций", e);
            return ResponseEntity.badRequest().build();
        }
    }

    @ApiOperation(value = "Очистка справочниика операций")
    @PostMapping(value = "/uninstall-ext-actions")
    public ResponseEntity<Void> uninstallExtAction(@RequestParam("pluginId") String pluginId) {
        try {
            loggerAPIService.uninstallActions(pluginId);
            return ResponseEntity.ok().build();
        } catch (LoggerInstallActionException e) {
            log.error("Очистка справочника операций", e);
            return ResponseEntity.badRequest().build();
        }
    }
}
