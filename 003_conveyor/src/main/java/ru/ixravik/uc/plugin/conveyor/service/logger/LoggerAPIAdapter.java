/*
 * Declarative Feign client for the shell's logger REST API; Spring generates the implementation.
 * Each call sends the caller's token in the Authorization header. logActionBegin returns a Long
 * id, and logActionEnd and logEvent take an action id. Each begin, end and single-event call has
 * an overload that also sends remoteHost.
 */
package ru.ixravik.uc.plugin.conveyor.service.logger;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ixravik.uc.plugin.conveyor.config.FeignConfig;

/**
 * Requests always go over http to localhost on the delta.shell.port port, with client settings
 * from FeignConfig.
 */
@FeignClient(url = "http://localhost:${delta.shell.port}/logger/api/", name = "LoggerAPI"
        , configuration = FeignConfig.class)
public interface LoggerAPIAdapter {

    /**
     * Registers actions for a plugin id, sending the list as the request body;
     * ConveyorActions.getInfo builds such a list.
     */
    @PutMapping(value = "/install-plugin-actions")
    @Deprecated
    void installPluginActions(@RequestHeader(value = "Authorization") String token,
                              @RequestParam("pluginId") String pluginId,
                              @RequestBody List<LoggerActionInfo> actionInfos);

    /**
     * Removes the plugin's registered actions; no body is sent.
     */
    @PostMapping(value = "/uninstall-ext-actions")
    @Deprecated
    void uninstallPluginActions(@RequestHeader(value = "Authorization") String token,
                                @RequestParam("pluginId") String pluginId);

    /**
     * Looks up an action type by numeric id and returns the raw response string.
     */
    @GetMapping(value = "/get-log-action-type-id")
    String getActionTypeById(@RequestHeader(value = "Authorization") String token,
                                @RequestParam(value = "id") Long id);

    /**
     * Opens an action through a GET request and returns the Long id of the opened action.
     */
    @GetMapping(value = "/log-action-begin")
    Long logActionBegin(@RequestHeader(value = "Authorization") String token,
                        @RequestParam("actionTypeId") String actionTypeId,
                        @RequestParam("extName") String extName,
                        @RequestParam("version") String version);

    @GetMapping(value = "/log-action-begin")
    Long logActionBegin(@RequestHeader(value = "Authorization") String token,
                        @RequestParam("actionTypeId") String actionTypeId,
                        @RequestParam("extName") String extName,
                        @RequestParam("version") String version,
                        @RequestParam(value = "remoteHost") String remoteHost);

    /**
     * actionId is a primitive long, so a null id cannot be passed here.
     */
    @PostMapping(value = "/log-action-end")
    void logActionEnd(@RequestHeader(value = "Authorization") String token,
                      @RequestParam("actionId") long actionId,
                      @RequestParam("msg") String msg,
                      @RequestParam("actionStateId") Integer actionStateId);

    @PostMapping(value = "/log-action-end")
    void logActionEnd(@RequestHeader(value = "Authorization") String token,
                      @RequestParam("actionId") long actionId,
                      @RequestParam("msg") String msg,
                      @RequestParam("actionStateId") Integer actionStateId,
                      @RequestParam(value = "remoteHost") String remoteHost);

    /**
     * Adds one event, with its source and state id, to an action.
     */
    @PostMapping(value = "/log-event")
    void logEvent(@RequestHeader(value = "Authorization") String token,
                  @RequestParam(value = "actionId") long actionId,
                  @RequestParam(value = "source") String source,
                  @RequestParam(value = "msg") String msg,
                  @RequestParam(value = "eventStateId") Integer eventStateId);

    @PostMapping(value = "/log-event")
    void logEvent(@RequestHeader(value = "Authorization") String token,
                  @RequestParam(value = "actionId") long actionId,
                  @RequestParam(value = "source") String source,
                  @RequestParam(value = "msg") String msg,
                  @RequestParam(value = "eventStateId") Integer eventStateId,
                  @RequestParam(value = "remoteHost") String remoteHost);

    /**
     * Sends several events in one request, as a body rather than query parameters.
     */
    @PostMapping("/log-events")
    void logEvents(@RequestHeader(value = "Authorization") String token, @RequestBody ActionEvents actionEvents);
}
