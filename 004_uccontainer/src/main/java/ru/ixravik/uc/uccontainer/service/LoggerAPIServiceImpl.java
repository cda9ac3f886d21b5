/*
 * Keeps a journal of operations. begin stores a LogActionExt in RUN state, with its display name,
 * the current profile, the remote host and a start time. event attaches LogEventExt rows to an
 * action. end records the final state, message and end time, saves the action, forwards it to
 * syslog when that is ready, and on request passes it to NotificationService. Every public
 * overload funnels into begin, event or end. Overloads that take a numeric id first resolve it
 * with find, which yields null for an unknown id; for a null action end does nothing and event
 * only logs a warning. The directory of action types is replaced per component by installActions,
 * and the shell's own types are reinstalled once the application is ready.
 */
package ru.ixravik.uc.uccontainer.service;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.exception.LoggerAPIException;
import ru.ixravik.uc.uccontainer.exception.LoggerInstallActionException;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.logger.LogEventExt;
import ru.ixravik.uc.uccontainer.model.db.logger.LoggerActionExt;
import ru.ixravik.uc.uccontainer.model.dto.LoggerActionInfo;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.logger.LogActionExtRepository;
import ru.ixravik.uc.uccontainer.repo.logger.LogEventExtRepository;
import ru.ixravik.uc.uccontainer.repo.logger.LoggerActionExtRepository;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;

/**
 * Журнал операций: операция (log_action_ext) с событиями (log_event_ext) и справочник типов
 * операций (logger_action_ext). Операция начинается в состоянии RUN и завершается с итоговым
 * состоянием; при завершении с признаком уведомления отправляется оповещение пользователю.
 * Аргументы методов beginAction: код операции, [сообщение,] наименование компонента, версия
 * компонента[, адрес инициатора].
 */
@Service
public class LoggerAPIServiceImpl implements LoggerAPIService {

    private static final Logger log = LoggerFactory.getLogger(LoggerAPIServiceImpl.class);

    private final LogActionExtRepository logActionExtRepository;
    private final LogEventExtRepository logEventExtRepository;
    private final LoggerActionExtRepository loggerActionExtRepository;
    /**
     * Both providers are resolved only at call time through getIfAvailable. A missing
     * NotificationService bean silently skips notifications, and a missing ProfileDBService bean
     * leaves the profile null.
     */
    private final ObjectProvider<NotificationService> notificationService;
    private final ObjectProvider<ProfileDBService> profileDBService;
    /**
     * Used only after isReady() returns true, so journal writes never depend on syslog being up;
     * entries written while it is not ready are not resent from here.
     */
    private final SyslogService syslogService;

    public LoggerAPIServiceImpl(LogActionExtRepository logActionExtRepository,
                                LogEventExtRepository logEventExtRepository,
                                LoggerActionExtRepository loggerActionExtRepository,
                                ObjectProvider<NotificationService> notificationService,
                                ObjectProvider<ProfileDBService> profileDBService,
                                SyslogService syslogService) {
        this.logActionExtRepository = logActionExtRepository;
        this.logEventExtRepository = logEventExtRepository;
        this.loggerActionExtRepository = loggerActionExtRepository;
        this.notificationService = notificationService;
        this.profileDBService = profileDBService;
        this.syslogService = syslogService;
    }

    /** The shell's own actions go to the action directory at each start, as a plug-in's do at its install. */
    @Transactional
    @EventListener(ApplicationReadyEvent.class)
    public void installShellActions() throws LoggerInstallActionException {
        // installActions deletes the shell's existing directory rows before saving the current
        // ones, so repeated starts replace the ShellAction entries instead of duplicating them.
        installActions(ShellAction.getPluginId(), ShellAction.getInfo());
    }

    /**
     * An explicit host wins. Otherwise the host of the current request is used, and with no
     * request it falls back to LOCALHOST; for example, remoteHost(null) outside a request gives
     * LOCALHOST.
     */
    private static String remoteHost(String remoteHost) {
        if (remoteHost != null) {
            return remoteHost;
        }
        String host = DeltaSecurityConfig.getRemoteHost();
        return host == null ? DeltaSecurityConfig.LOCALHOST : host;
    }

    /** Имя профиля текущего пользователя, если операция идет в запросе пользователя. */
    private String currentProfile() {
        // No request host means the call is not serving a user request, so no profile lookup is
        // attempted and the entry carries a null profile.
        if (DeltaSecurityConfig.getRemoteHost() == null) {
            return null;
        }
        try {
            ProfileDBService service = profileDBService.getIfAvailable();
            return service == null || service.getDBProfile() == null ? null : service.getDBProfile().getProfile_name();
        } catch (RuntimeException e) {
            log.debug("Профиль для журнала не определен: {}", e.getMessage());
            return null;
        }
    }

    private LogActionExt begin(String actionId, String msg, String extName, String version, String remoteHost) {
        LogActionExt action = new LogActionExt();
        action.setActionId(actionId);
        // The display name is resolved in three steps: the directory row for actionId, then the
        // matching ShellAction constant's name, then actionId itself. For example, a code "X"
        // found in neither gives the name "X", because valueOf throws and the catch returns the
        // code.
        action.setActionName(loggerActionExtRepository.findById(actionId).map(LoggerActionExt::getActionName)
                .orElseGet(() -> {
                    try {
                        return ShellAction.valueOf(actionId).getName();
                    } catch (RuntimeException e) {
                        return actionId;
                    }
                }));
        action.setMsg(msg);
        action.setPluginNameRus(extName);
        action.setPluginVersion(version);
        action.setTsbeg(LocalDateTime.now());
        // RUN marks the action as unfinished until end overwrites the state and sets tsend.
        action.setStateId(ActionStates.RUN.Id());
        action.setProfile(currentProfile());
        action.setRemoteHost(remoteHost(remoteHost));
        // The saved entity is returned, and its generated id is what the long-returning
        // beginAction overloads hand back to callers for the later endAction or logEvent calls.
        return logActionExtRepository.save(action);
    }

    private void end(LogActionExt action, String message, Integer stateId, boolean isNotification, String remoteHost) {
        // A null action arrives here when find did not locate the id; find has already logged a
        // warning, so this returns quietly.
        if (action == null) {
            return;
        }
        // A null message keeps the message set at begin instead of clearing it.
        if (message != null) {
            action.setMsg(message);
        }
        action.setStateId(stateId);
        action.setTsend(LocalDateTime.now());
        // Unlike begin and event, a null host here keeps the host recorded at begin rather than
        // falling back to the request host.
        if (remoteHost != null) {
            action.setRemoteHost(remoteHost);
        }
        // Saving first means syslog and the notification both see the final state and end time.
        logActionExtRepository.save(action);
        if (syslogService.isReady()) {
            syslogService.sendLogActionExt(action);
        }
        if (isNotification) {
            // A notification is sent only when the flag is set and a NotificationService bean
            // exists.
            NotificationService service = notificationService.getIfAvailable();
            if (service != null) {
                service.send(action);
            }
        }
    }

    private void event(LogActionExt action, String source, String message, Integer stateId, String remoteHost) {
        // An event needs an owning action. Without one, the source and message survive only in the
        // application log.
        if (action == null) {
            log.warn("Событие без операции: {} {}", source, message);
            return;
        }
        LogEventExt event = new LogEventExt();
        event.setLogActionExt(action);
        event.setSourceEvent(source);
        event.setMsg(message);
        event.setTs(LocalDateTime.now());
        event.setStateId(stateId);
        // Each event resolves its own host, so its host may differ from the one stored on the
        // action.
        event.setRemoteHost(remoteHost(remoteHost));
        logEventExtRepository.save(event);
        if (syslogService.isReady()) {
            syslogService.sendLogEventExt(event);
        }
    }

    private LogActionExt find(long actionId) {
        // Returns null rather than throwing, so callers holding a stale id degrade to the null
        // handling in end and event.
        return logActionExtRepository.findById(actionId).orElseGet(() -> {
            log.warn("Не найдена операция журнала id={}", actionId);
            return null;
        });
    }

    private static Integer stateOf(Result res) {
        // A null result, or any code other than 0, counts as an error. For example, code 0 gives
        // EXECUTED and code 5 gives ACTION_ERROR.
        return res != null && res.getResultCode() == 0 ? ActionStates.EXECUTED.Id() : ActionStates.ACTION_ERROR.Id();
    }

    @Override
    public long beginAction(ShellAction shellAction) {
        return beginShellAction(shellAction).getId();
    }

    @Override
    public long beginAction(String actionId, String extName, String version) {
        return begin(actionId, null, extName, version, null).getId();
    }

    @Override
    public long beginAction(String actionId, String msg, String extName, String version) {
        return begin(actionId, msg, extName, version, null).getId();
    }

    @Override
    public long beginAction(String actionId, String msg, String extName, String version, String remoteHost) {
        return begin(actionId, msg, extName, version, remoteHost).getId();
    }

    @Override
    public LogActionExt beginShellAction(ShellAction shellAction) {
        return beginShellAction(shellAction, null);
    }

    @Override
    public LogActionExt beginShellAction(ShellAction shellAction, String event, String info) {
        // info serves both as the action message and as the message of one EXECUTED event whose
        // source is the event argument, which is recorded right after the action is created.
        LogActionExt action = beginShellAction(shellAction, info);
        event(action, event, info, EventStates.EXECUTED.Id(), null);
        return action;
    }

    @Override
    public LogActionExt beginShellAction(ShellAction shellAction, String msg) {
        // Shell actions are stamped with the shell's own extension name and version instead of
        // caller-supplied ones.
        return begin(shellAction.id(), msg, ShellAction.getExtName(), ShellAction.getVersion(), null);
    }

    @Override
    public void logShell(ShellAction shellAction, String msg, ActionStates state, boolean isNotification) {
        // Opens and closes the action in one step, using msg for both the initial and the final
        // message.
        end(beginShellAction(shellAction, msg), msg, state.Id(), isNotification, null);
    }

    @Override
    public void endAction(long actionId, String message, Integer resultCode) {
        // resultCode is stored as the state id as it is, with no mapping through stateOf.
        end(find(actionId), message, resultCode, false, null);
    }

    @Override
    public void endAction(long actionId, String message, ActionStates state) {
        end(find(actionId), message, state.Id(), false, null);
    }

    @Override
    public void endAction(long actionId, Result res) {
        // With a null res, the message stays as it was at begin and the state becomes
        // ACTION_ERROR.
        end(find(actionId), res == null ? null : res.getMessage(), stateOf(res), false, null);
    }

    @Override
    public void endAction(LogActionExt action, Result res) {
        end(action, res == null ? null : res.getMessage(), stateOf(res), false, null);
    }

    @Override
    public void endAction(LogActionExt action, String message, ActionStates state) {
        end(action, message, state.Id(), false, null);
    }

    @Override
    public void endAction(LogActionExt action, String message, ActionStates state, boolean info) {
        // info is the notification flag passed to end.
        end(action, message, state.Id(), info, null);
    }

    /** details пишутся событием операции. */
    @Override
    public void endAction(LogActionExt action, String message, ActionStates state, boolean info, String details) {
        if (details != null && !details.isEmpty()) {
            event(action, getClass().getName(), details,
                    state == ActionStates.RUN ? EventStates.EXECUTED.Id() : state.Id(), null);
        }
        // end runs after the details event, so the event is saved while the action is still open.
        end(action, message, state.Id(), info, null);
    }

    @Override
    public void endAction(long actionId, String message, Integer resultCode, boolean isNotification) {
        end(find(actionId), message, resultCode, isNotification, null);
    }

    @Override
    public void endAction(long actionId, String message, Integer resultCode, boolean isNotification, String remoteHost) {
        end(find(actionId), message, resultCode, isNotification, remoteHost);
    }

    @Override
    public void logEvent(long actionId, String eventName, String message, Integer resultCode) {
        // resultCode becomes the event's state id as it is.
        event(find(actionId), eventName, message, resultCode, null);
    }

    @Override
    public void logEvent(long actionId, String eventName, String message, Integer resultCode, String remoteHost) {
        event(find(actionId), eventName, message, resultCode, remoteHost);
    }

    @Override
    public void logEvent(long actionId, String eventName, String message, EventStates result) {
        event(find(actionId), eventName, message, result.Id(), null);
    }

    @Override
    public void logEvent(LogActionExt action, String eventName, String message, EventStates result) {
        event(action, eventName, message, result.Id(), null);
    }

    /** Сохраняет операцию, переданную целиком (например, расширением). */
    @Override
    public void logEvents(LogActionExt action) throws LoggerAPIException {
        // The type code is the only required field; tsbeg and remoteHost are filled in when
        // absent.
        if (action == null || action.getActionId() == null) {
            throw new LoggerAPIException("Не задана операция журнала");
        }
        if (action.getTsbeg() == null) {
            action.setTsbeg(LocalDateTime.now());
        }
        if (action.getRemoteHost() == null) {
            action.setRemoteHost(remoteHost(null));
        }
        // The action is saved as given. Its state is not touched, and neither syslog nor the
        // notification service is called.
        logActionExtRepository.save(action);
    }

    @Override
    public String getActionTypeById(Long actionId) throws LoggerAPIException {
        // Maps a journal entry's numeric id to its type code and throws LoggerAPIException when no
        // such entry exists.
        return logActionExtRepository.findById(actionId).map(LogActionExt::getActionId)
                .orElseThrow(() -> new LoggerAPIException("Не найдена операция журнала id=" + actionId));
    }

    /** Одна операция из одного сообщения. */
    @Override
    public void log(String actionId, String message, Integer resultCode, boolean isNotification, String remoteHost) {
        // The same remoteHost goes to begin and end. When it is null, begin falls back to the
        // request host and end keeps that value.
        end(begin(actionId, message, ShellAction.getExtName(), ShellAction.getVersion(), remoteHost), message,
                resultCode, isNotification, remoteHost);
    }

    /** Заменяет типы операций компонента переданными. */
    @Override
    @Transactional
    public void installActions(String component, Collection<LoggerActionInfo> actions) throws LoggerInstallActionException {
        try {
            // Deleting and then saving inside one @Transactional method makes the new set replace
            // the component's old one. Every runtime failure, including the one a null collection
            // raises, surfaces as LoggerInstallActionException.
            loggerActionExtRepository.deleteByPluginId(component);
            List<LoggerActionExt> list = actions.stream()
                    .map(a -> new LoggerActionExt(a.getActionId(), a.getActionName(), component, a.getParentActionId()))
                    .collect(Collectors.toList());
            loggerActionExtRepository.saveAll(list);
        } catch (RuntimeException e) {
            throw new LoggerInstallActionException(e);
        }
    }

    /** resource - список типов операций в JSON (поля как у LoggerActionInfo). */
    @Override
    @Transactional
    public void installActions(String component, String resource) throws LoggerInstallActionException {
        try {
            // A fresh ObjectMapper parses the JSON into a list. A parse error is wrapped the same
            // way as a storage error in the overload it delegates to.
            installActions(component, new ObjectMapper().readValue(resource, new TypeReference<List<LoggerActionInfo>>() { }));
        } catch (JsonProcessingException e) {
            throw new LoggerInstallActionException(e);
        }
    }

    @Override
    @Transactional
    public void uninstallActions(String component) throws LoggerInstallActionException {
        try {
            // Removes every directory row of the component. Journal entries already written keep
            // their own stored action names.
            loggerActionExtRepository.deleteByPluginId(component);
        } catch (RuntimeException e) {
            throw new LoggerInstallActionException(e);
        }
    }
}
