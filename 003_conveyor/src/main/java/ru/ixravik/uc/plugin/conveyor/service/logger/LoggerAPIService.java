/*
 * Contract for event-journal logging: registering plugin actions, opening and closing logged
 * actions, recording events, and building Result objects from a message, data or an exception.
 * Several operations come in both blocking and Mono-returning forms. Many accept a
 * ConveyorActions, ActionStates or EventStates constant in place of raw ids.
 */
package ru.ixravik.uc.plugin.conveyor.service.logger;

import java.util.List;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.model.Result;

public interface LoggerAPIService {

    /**
     * Mirrors the adapter's install and uninstall endpoints, but takes no token parameter.
     */
    void installPluginActions(String pluginId, List<LoggerActionInfo> actionInfos);
    void uninstallPluginActions(String pluginId);

    Mono<String> getActionTypeById(Long id);

    /**
     * Returns a Long id of the kind the end and event methods take as actionId.
     */
    Long logActionBegin(ConveyorActions action, String extName, String version);
    void logActionEnd(long actionId, String msg, Integer actionStateId);
    Result logEvent(long actionId, String source, String msg, Integer eventStateId);
    void logEvent(long actionId, String source, String msg, EventStates eventState);
    void logEvents(ActionEvents actionEvents);

    /**
     * These overloads also differ in return type: the four-argument form returns nothing, the
     * three-argument form a Mono<Result>.
     */
    void logSomeEvents(ConveyorActions action, String source, Integer eventStateId, String msg);
    Mono<Result> logSomeEvents(ConveyorActions action, String source, Integer eventStateId);

    Long logActionBegin(ConveyorActions action);
    Mono<Result> logEvent(long actionId, String msg, Integer eventStateId);

    /**
     * Take an action type instead of an action id, with the state given as a raw id or as an
     * ActionStates constant.
     */
    void singleOperation(ConveyorActions action, String msg, Integer actionStateId);
    void singleOperation(ConveyorActions action, String msg, ActionStates actionState);
    void logActionEnd(Long actionId, String msg, ActionStates actionState);

    Result buildResult(String msg);
    Result buildSingleResult(ConveyorActions action, String msg);
    Result buildSingleResult(ConveyorActions action, String msg, Object data);
    Result buildResult(String msg, Exception e);
    Result buildResult(String msg, Object data);
    Result buildResult(Long actionId, String msg, Object data);
    Result buildResult(Long actionId, String msg, Exception e);
    Result buildSingleError(ConveyorActions action, String msg);
    Result buildSingleError(ConveyorActions action, String msg, Exception e);
    Result buildError(Long actionId, String msg);
    Result buildError(Long actionId, String msg, Object data);

    /**
     * Only the first three of these return a Mono; the rest return Result directly.
     */
    Mono<Result> buildSingleResultReactive(ConveyorActions action, String msg);
    Mono<Result> buildSingleResultReactive(ConveyorActions action, String msg, Object data);
    Mono<Result> buildResultReactive(Long actionId, String msg, Object data);
    Result buildResultReactive(Long actionId, String msg, Exception e);
    Result buildSingleErrorReactive(ConveyorActions action, String msg);
    Result buildSingleErrorReactive(ConveyorActions action, String msg, Exception e);
    Result buildErrorReactive(Long actionId, String msg);
    Result buildErrorReactive(Long actionId, String msg, Object data);

    /**
     * The reactive begin emits the new action id instead of returning it.
     */
    Mono<Long> logActionBeginReactive(ConveyorActions action);
    Mono<Result> logEventReactive(Long actionId, String source, String msg, Integer eventStateId);
    Mono<Result> logEventReactive(Long actionId, String msg, Integer eventStateId);
    Mono<Result> logEventReactive(long actionId, String source, String msg, EventStates eventState);
    Mono<Result> singleOperationReactive(ConveyorActions action, String msg, Integer actionStateId);
    void logEventActionEnd(long actionId, String msg, Integer eventStateId);

    /**
     * The only event method that also takes a data object.
     */
    Mono<Result> logEventReactive(long actionId, String source, String msg, EventStates eventState, Object data);
}
