/*
 * Declares a logging API built around actions that are begun, annotated with events and then
 * ended. Beginning returns either a numeric id or a LogActionExt. The end and logEvent overloads
 * accept either form and take the outcome as a numeric code, an ActionStates value, an EventStates
 * value or a Result. A further group installs or removes action definitions for a component, given
 * as a collection or as a resource name.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.Collection;

import ru.ixravik.uc.uccontainer.exception.LoggerAPIException;
import ru.ixravik.uc.uccontainer.exception.LoggerInstallActionException;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.dto.LoggerActionInfo;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;

public interface LoggerAPIService {

    long beginAction(ShellAction shellAction);

    /**
     * Here actionId is a String, while the end and event overloads take a long actionId.
     */
    long beginAction(String actionId, String extName, String version);

    long beginAction(String actionId, String msg, String extName, String version);

    LogActionExt beginShellAction(ShellAction shellAction);

    LogActionExt beginShellAction(ShellAction shellAction, String event, String info);

    /** Начало операции оболочки с текстом сообщения. */
    LogActionExt beginShellAction(ShellAction shellAction, String msg);

    /** Операция оболочки из одного сообщения (начата и завершена сразу). */
    void logShell(ShellAction shellAction, String msg, ActionStates state, boolean isNotification);

    void endAction(long actionId, String message, Integer resultCode);

    void endAction(long actionId, String message, ActionStates state);

    /**
     * Takes the outcome from a Result instead of a separate message and code.
     */
    void endAction(long actionId, Result res);

    void endAction(LogActionExt action, Result res);

    void endAction(LogActionExt action, String message, ActionStates state);

    void endAction(LogActionExt action, String message, ActionStates state, boolean info);

    /**
     * Widest LogActionExt form: adds a details string to the message, state and info flag.
     */
    void endAction(LogActionExt action, String message, ActionStates state, boolean info, String details);

    void endAction(long actionId, String message, Integer resultCode, boolean isNotification);

    void logEvent(long actionId, String eventName, String message, Integer resultCode);

    /**
     * Installation and uninstallation report failure through the checked
     * LoggerInstallActionException.
     */
    void installActions(String component, Collection<LoggerActionInfo> actions) throws LoggerInstallActionException;

    void installActions(String component, String resource) throws LoggerInstallActionException;

    void uninstallActions(String component) throws LoggerInstallActionException;

    void logEvent(long actionId, String eventName, String message, EventStates result);

    void logEvent(LogActionExt action, String eventName, String message, EventStates result);

    void logEvents(LogActionExt action) throws LoggerAPIException;

    String getActionTypeById(Long actionId) throws LoggerAPIException;

    /**
     * The remoteHost overloads take the same arguments as their counterparts plus a trailing
     * address of the caller.
     */
    long beginAction(String actionId, String msg, String extName, String version, String remoteHost);

    void endAction(long actionId, String message, Integer resultCode, boolean isNotification, String remoteHost);

    void logEvent(long actionId, String eventName, String message, Integer resultCode, String remoteHost);

    /**
     * Takes a String actionId rather than a long, and no begun action object appears in its
     * signature.
     */
    void log(String actionId, String message, Integer resultCode, boolean isNotification, String remoteHost);
}
