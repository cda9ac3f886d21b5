/*
 * Records conveyor actions and events in a remote logging service through LoggerAPIAdapter, with
 * blocking methods and Reactor Mono variants. Many methods first check securityService.isOauth2().
 * When it is true, they read the current Authentication, cast it to JwtAuthenticationToken and
 * pass "Bearer <token>" to the adapter; otherwise they pass null as the token. A caller opens an
 * action with a begin call to get a numeric id, attaches events to that id, and closes it with an
 * end call. A begin that fails yields -1, and later calls with a negative id only write to the
 * local logger. Reactive variants read the client address from the subscriber context key
 * "remoteHost" and fall back to LOCALHOST; the build* helpers combine this logging with building a
 * Result, using code 0 on success paths and 1 on error paths.
 */
package ru.ixravik.uc.plugin.conveyor.service.logger;

import static ru.ixravik.uc.plugin.conveyor.config.SecurityConfig.LOCALHOST;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.service.SecurityService;

@Service
public class LoggerAPIServiceImpl implements LoggerAPIService {
    private static final Logger log = LoggerFactory.getLogger(LoggerAPIServiceImpl.class);

    /**
     * Context key that the reactive methods read with getOrDefault; when the subscriber context
     * lacks it, LOCALHOST is sent as the address.
     */
    private static final String CTX_REMOTE_HOST_FIELD = "remoteHost";

    /**
     * Performs the actual remote calls; its first argument is the Authorization header value, or
     * null when OAuth2 is off.
     */
    @Autowired
    LoggerAPIAdapter loggerAPIAdapter;

    @Autowired
    SecurityService securityService;

    /**
     * Injected from the project.version property and sent as the version when a begin call gets no
     * explicit version.
     */
    @Value("${project.version}")
    String version;

    /**
     * Source label used for events when the caller supplies none, and always by
     * logEventWithToken(long, String, Integer, String).
     */
    public static final String DEFAULT_SRC = "Конвейер";

    @Override
    @Deprecated
    public void installPluginActions(String pluginId, List<LoggerActionInfo> loggerActionTypes) {
        try {
            // In OAuth2 mode the adapter call runs inside subscribe, so it happens only when the
            // authentication Mono emits and possibly after this method has returned. If no
            // authentication is present, nothing is sent.
            if (securityService.isOauth2()) {

                securityService.getAuthentication()
                        .map((Authentication authentication) -> {
                            // Requires the authentication to be a JwtAuthenticationToken; any
                            // other type throws ClassCastException inside the pipeline rather than
                            // in this method.
                            JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken) authentication;
                            Jwt token = jwtAuth.getToken();
                            return token.getTokenValue().toString();
                        }).map(tok -> "Bearer " + tok).subscribe(token -> {
                            loggerAPIAdapter.installPluginActions(token, pluginId, loggerActionTypes);
                        });

            } else {
                // Without OAuth2 the call is made synchronously with no token, so its exceptions
                // do reach the catch below.
                loggerAPIAdapter.installPluginActions(null, pluginId, loggerActionTypes);
            }
        } catch (Exception e) {
            // The catch only sees failures raised while the pipeline is built or in the
            // synchronous branch; errors inside the subscribed lambda are not passed back to it.
            log.warn("error installPluginActions: {}", e.getLocalizedMessage());
        }
    }

    @Override
    @Deprecated
    public void uninstallPluginActions(String pluginId) {
        try {
            if (securityService.isOauth2()) {

                securityService.getAuthentication()
                        .map((Authentication authentication) -> {
                            JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken) authentication;
                            Jwt token = jwtAuth.getToken();
                            return token.getTokenValue().toString();
                        }).map(tok -> "Bearer " + tok).subscribe(token -> {
                            loggerAPIAdapter.uninstallPluginActions(token, pluginId);
                        });
            } else {
                loggerAPIAdapter.uninstallPluginActions(null, pluginId);
            }
        } catch (Exception e) {
            log.warn("error uninstallPluginActions: {}", e.getLocalizedMessage());
        }
    }

    @Override
    public Mono<String> getActionTypeById(Long id) {
        try {
            Mono<String> result;
            if (securityService.isOauth2()) {

                // The adapter call is deferred until the caller subscribes. An empty
                // authentication makes the result Mono empty rather than an error.
                result = securityService.getAuthentication()
                        .map((Authentication authentication) -> {
                            JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken) authentication;
                            Jwt token = jwtAuth.getToken();
                            return token.getTokenValue().toString();
                        }).map(tok -> "Bearer " + tok).map(token -> {
                            return loggerAPIAdapter.getActionTypeById(token, id);
                        });

            } else {
                // Here the adapter is called at once, before anyone subscribes. Mono.just rejects
                // a null value, so a null type name ends in the catch and yields Mono.empty().
                result = Mono.just(loggerAPIAdapter.getActionTypeById(null, id));
            }
            return result;
        } catch (Exception e) {
            log.warn("error getActionTypeById: {}", e.getLocalizedMessage());
        }
        // Reached only when the try block threw, so callers get an empty Mono instead of an error.
        return Mono.empty();
    }

    @Override
    public Long logActionBegin(ConveyorActions action) {
        // Uses the fixed extension name "conveyor" and the injected project version.
        return logActionBegin(action, "conveyor", version);
    }

    @Override
    public Mono<Long> logActionBeginReactive(ConveyorActions action) {
        return logActionBeginReactive(action, "conveyor", version);
    }

    @Override
    public Long logActionBegin(ConveyorActions action, String extName, String version) {
        Long actionId;
        try {

            // Goes through the blocking overload that always sends a null token and LOCALHOST,
            // even when OAuth2 is on.
            actionId = logActionBegin(action.id(), extName, version, LOCALHOST);

        } catch (Exception e) {
            log.error("Ошибка обращения к сервису журналирования оболочки: {} ", e.getLocalizedMessage());
            // -1 is the sentinel that logActionEnd, logEvent and singleOperation check, so they
            // skip remote calls for this action.
            return -1l;
        }
        return actionId;

    }

    /**
     * Unlike the blocking version, this reads the address from the subscriber context and sends a
     * bearer token when OAuth2 is on.
     */
    public Mono<Long> logActionBeginReactive(ConveyorActions action, String extName, String version) {
        try {

            // the remote host is taken from the subscriber context
            Mono<Long> actionIdMono = Mono.deferContextual(ctx ->

            Mono.just(ctx.getOrDefault(CTX_REMOTE_HOST_FIELD, LOCALHOST).toString()))
                    .flatMap(rh -> logActionBeginWithToken(action.id(), extName, version, rh))
                    .onErrorResume(e -> {
                        log.error("Ошибка обращения к сервису журналирования оболочки: {} ", e.getLocalizedMessage());
                        return Mono.just(-1l);
                    });

            return actionIdMono;

        } catch (Exception e) {
            // Only covers exceptions thrown while the pipeline is assembled; failures at
            // subscription time are handled by onErrorResume above.
            log.error("Ошибка обращения к сервису журналирования оболочки: {} ", e.getLocalizedMessage());
            return Mono.just(-1l);
        }

    }

    @Override
    public void logEventActionEnd(long actionId, String msg, Integer actionStateId) {
        // A negative id means the begin step failed, so the message goes only to the local log.
        if (actionId < 0) {
            log.info("logActionEnd: {}", msg);
            return;
        }
        try {
            // The event is written before the action is closed. If the event call throws, the end
            // call is skipped and only the local log gets the message.
            logEvent(actionId, DEFAULT_SRC, msg, actionStateId, LOCALHOST);
            logActionEnd(actionId, msg, actionStateId, LOCALHOST);
        } catch (Exception e) {
            log.info("logActionEnd: {}", msg);
        }

    }

    @Override
    public void logActionEnd(long actionId, String msg, Integer actionStateId) {
        // Same negative-id rule as logEventActionEnd, but no event is written; both the remote
        // call and the catch use the blocking, token-less path.
        if (actionId < 0) {
            log.info("logActionEnd: {}", msg);
            return;
        }
        try {
            logActionEnd(actionId, msg, actionStateId, LOCALHOST);
        } catch (Exception e) {
            log.info("logActionEnd: {}", msg);
        }

    }

    public Mono<Result> logActionEndReactive(long actionId, String msg, Integer actionStateId) {
        // Returns error code 1 at once, without touching the context or the adapter.
        if (actionId < 0) {
            log.error("Ошибка получения actionId: -1");
            return Mono.just(new Result(1));
        }
        try {

            return Mono.deferContextual(ctx -> {

                return Mono.just(ctx.getOrDefault(CTX_REMOTE_HOST_FIELD, LOCALHOST).toString());
            })
                    .flatMap(rh -> logEventWithToken(
                            actionId, msg, actionStateId, rh))
                    .flatMap(result -> logActionEndWithToken(actionId, msg, actionStateId, (String) result.getData()));
        } catch (Exception e) {
            log.error("Ошибка протоколирования на этапе logActionEnd: {}", e);
            return Mono.just(new Result(1));
        }

    }

    @Override
    public Mono<Result> logEventReactive(Long actionId, String source, String msg, Integer eventStateId) {
        // The comparison unboxes actionId, so a null id throws here, before the try.
        if (actionId < 0) {
            log.error("Ошибка регистрации события, actionId = -1");
            return Mono.just(new Result(1));
        }
        try {
            // The context is read at subscription time, so the caller's "remoteHost" entry is used
            // even though this method returns at once.
            return Mono.deferContextual(ctx ->

            logEventWithToken(actionId.longValue(), source, msg, eventStateId,
                    ctx.getOrDefault(CTX_REMOTE_HOST_FIELD, LOCALHOST).toString()));
        } catch (Exception e) {
            log.error("Ошибка обращения к сервису протоколирования", e);
        }
        return Mono.just(new Result(1));
    }

    @Override
    public Result logEvent(long actionId, String source, String msg, Integer eventStateId) {
        // Blocking event write; it always sends LOCALHOST and no token, and reports any failure as
        // code 1 without rethrowing.
        if (actionId < 0) {
            log.error("Ошибка регистрации события, actionId = -1, {}", msg);
            return new Result(1);
        }
        try {
            return logEvent(actionId, source, msg, eventStateId, LOCALHOST);
        } catch (Exception e) {
            log.error("Ошибка обращения к сервису протоколирования", e);
        }
        return new Result(1);
    }

    public Mono<Result> logEventWithToken(long actionId, String source, String msg, Integer eventStateId,
            String address) {

        // In OAuth2 mode the adapter call is lazy and happens once per subscription. In the other
        // branch it happens right away, and the returned Mono just reports success.
        if (securityService.isOauth2()) {

            return securityService.getAuthentication()
                    .map((Authentication authentication) -> {
                        JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken) authentication;
                        Jwt token = jwtAuth.getToken();
                        return token.getTokenValue().toString();
                    }).map(tok -> "Bearer " + tok).map(token -> {
                        loggerAPIAdapter.logEvent(token, actionId, source, msg, eventStateId, address);
                        return new Result(0, "");
                    });

        } else {
            loggerAPIAdapter.logEvent(null, actionId, source, msg, eventStateId, address);
        }

        return Mono.just(new Result(0, ""));

    }

    /**
     * Blocking helper: it always sends a null token and does not check isOauth2().
     */
    public Result logEvent(long actionId, String source, String msg, Integer eventStateId, String address) {

        loggerAPIAdapter.logEvent(null, actionId, source, msg, eventStateId, address);

        return new Result(0, "");

    }

    public Mono<Result> logEventWithToken(Long actionId, String source, String msg, Integer stateId) {
        // This overload uses the adapter call without an address. Under OAuth2, adapter exceptions
        // become Result(1); in the other branch they propagate synchronously to the caller.
        if (securityService.isOauth2()) {
            return securityService.getAuthentication()
                    .map((Authentication authentication) -> {
                        JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken) authentication;
                        Jwt token = jwtAuth.getToken();
                        return token.getTokenValue().toString();
                    }).map(tok -> "Bearer " + tok)
                    .map(token -> {
                        try {
                            loggerAPIAdapter.logEvent(token, actionId, source, msg, stateId);

                            return new Result(0, "");
                        } catch (Exception e) {
                            log.error("Ошибка обращения к подсистеме протоколирования", e);
                            return new Result(1);
                        }
                    });
        } else {
            loggerAPIAdapter.logEvent(null, actionId, source, msg, stateId);
        }

        return Mono.just(new Result(0, ""));

    }

    /**
     * Attaches data to the emitted Result; logSomeEvents uses this to pass the action id on to its
     * end step.
     */
    public Mono<Result> logEventWithToken(Long actionId, String source, String msg, Integer stateId, Object data) {
        return logEventWithToken(actionId, source, msg, stateId)
                .doOnNext(result -> {
                    result.setData(data);
                });
    }

    @Override
    public Mono<Result> logEvent(long actionId, String msg, Integer eventStateId) {
        // A negative id returns code 1 with no remote call.
        if (actionId < 0) {
            log.error("Ошибка регистрации операции: -1");
            return Mono.just(new Result(1));

        }

        try {

            // Always uses LOCALHOST as the address; the resulting Result carries that address as
            // its data.
            return logEventWithToken(actionId, msg, eventStateId, LOCALHOST);

        } catch (Exception e) {
            log.warn("error logEvent: {}", e.getLocalizedMessage());
            return Mono.just(new Result(1));
        }

    }

    /**
     * Returns Result(0, null, address) so a following step can reuse the address, as
     * logActionEndReactive does. A failed call under OAuth2 yields Result(1) instead.
     */
    public Mono<Result> logEventWithToken(long actionId, String msg, Integer eventStateId, String address) {
        if (securityService.isOauth2()) {
            return securityService.getAuthentication()
                    .map((Authentication authentication) -> {
                        JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken) authentication;
                        Jwt token = jwtAuth.getToken();
                        return token.getTokenValue().toString();
                    }).map(tok -> "Bearer " + tok)
                    .map(token -> {
                        try {

                            loggerAPIAdapter.logEvent(token, actionId, DEFAULT_SRC, msg, eventStateId, address);

                            return new Result(0, null, address);
                        } catch (Exception e) {
                            log.error("Ошибка обращения к подсистеме протоколирования", e);
                            return new Result(1);
                        }
                    });
        } else {
            loggerAPIAdapter.logEvent(null, actionId, DEFAULT_SRC, msg, eventStateId, address);

        }

        return Mono.just(new Result(0, null, address));

    }

    @Override
    public Mono<Result> logEventReactive(Long actionId, String msg, Integer eventStateId) {

        return logEventReactive(actionId, DEFAULT_SRC, msg, eventStateId);
    }

    @Override
    public void logEvents(ActionEvents actionEvents) {

        // The null check only guards getId(). A null actionEvents still goes on to
        // logEventsWithToken and the adapter.
        if (actionEvents != null && actionEvents.getId() < 0) {
            // When begin failed, each event's message goes to the local log instead of the remote
            // service.
            actionEvents.getLogEventExt().forEach(e -> log.info("logEvent: {}", e.getMsg()));
            return;
        }

        try {
            logEventsWithToken(actionEvents);
        } catch (Exception e) {
            log.warn("error logEvents: {}", e.getLocalizedMessage());
        }

    }

    /**
     * Fire-and-forget: under OAuth2 the adapter call runs on subscription with the bearer token;
     * otherwise it runs synchronously with null.
     */
    public void logEventsWithToken(ActionEvents actionEvents) {
        if (securityService.isOauth2()) {

            securityService.getAuthentication()
                    .map((Authentication authentication) -> {
                        JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken) authentication;
                        Jwt token = jwtAuth.getToken();
                        return token.getTokenValue().toString();
                    }).map(tok -> "Bearer " + tok).subscribe(token -> {
                        loggerAPIAdapter.logEvents(token, actionEvents);
                    });

        } else {
            loggerAPIAdapter.logEvents(null, actionEvents);
        }

    }

    @Override
    public void logSomeEvents(ConveyorActions action, String msg, Integer stateId, String source) {
        // Stays -1 if the begin call throws while being built, so the chain below only logs
        // locally.
        Mono<Long> monoActionId = Mono.just(-1l);
        String extName = "conveyor";
        try {
            monoActionId = logActionBeginWithToken(action.id(), extName, version, LOCALHOST);

        } catch (Exception e) {
            log.info("logActionBegin: {} ", action.getName());

        }

        // Event and end are each subscribed on their own inside doOnNext. The end subscription
        // does not wait for the event Mono to finish, and the whole chain is triggered by the
        // final subscribe().
        monoActionId.doOnNext(actionId -> {
            if (actionId < 0) {
                log.info("logEvent: {}", msg);
                return;
            }
            try {
                logEventWithToken(actionId, source, msg, stateId).subscribe();
            } catch (Exception e) {
                log.warn("error logEvent: {}", e.getLocalizedMessage());
            }

            if (actionId < 0) {
                log.info("logActionEnd: {}", msg);
                return;
            }
            try {

                logActionEndWithToken(actionId, msg, stateId).subscribe();
            } catch (Exception e) {
                log.info("logActionEnd: {}", msg);
            }
        }).subscribe();
    }

    @Override
    public void singleOperation(ConveyorActions action, String msg, Integer stateId) {
        // A failed begin returns -1, and in that case the end call is skipped; both steps use the
        // blocking, token-less path.
        Long id = logActionBegin(action);
        if (!id.equals(-1l)) {
            logActionEnd(id, msg, stateId);
        }

    }

    @Override
    public Mono<Result> singleOperationReactive(ConveyorActions action, String msg, Integer stateId) {
        // If the begin Mono is empty, as under OAuth2 with no authentication, flatMap never runs
        // and the result is empty. An error during begin arrives here as -1.
        return logActionBeginReactive(action)
                .flatMap(id -> {
                    if (!id.equals(-1l)) {
                        return logActionEndReactive(id, msg, stateId);
                    } else {
                        log.error("Ошибка записи в журнал: {}", action.getName());
                        return Mono.just(new Result(1));
                    }
                });
    }

    public Mono<Result> singleOperationReactive(ConveyorActions action, String msg, Integer stateId, Object data) {
        return logActionBeginReactive(action)
                .flatMap(id -> {
                    if (!id.equals(-1l)) {
                        // The data is set on the Result from the end step, not on one built from
                        // msg.
                        return logActionEndReactive(id, msg, stateId)
                                .doOnNext(r -> {
                                    r.setData(data);
                                });
                    } else {
                        log.error("Ошибка записи в журнал: {}", action.getName());
                        return Mono.just(new Result(1));
                    }
                });
    }

    @Override
    public Mono<Result> logSomeEvents(ConveyorActions action, String msg, Integer stateId) {
        Mono<Long> monoActionId = Mono.just(-1l);
        String extName = "conveyor";

        try {
            // Uses the begin overload without an address, so no address is sent for this action.
            monoActionId = logActionBeginWithToken(action.id(), extName, version);

        } catch (Exception e) {
            log.info("logActionBegin: {} ", action.getName());
        }

        return monoActionId
                .flatMap(actionId -> {
                    if (actionId < 0) {
                        log.info("logEvent: {}", msg);

                        return Mono.just(new Result(1));
                    }
                    try {

                        // The action id is passed as the Result data so the next flatMap can read
                        // it; for example, begin returning 42 leads to an event on 42, and then to
                        // end(42).
                        return logEventWithToken(actionId, DEFAULT_SRC, msg, stateId, actionId);
                    } catch (Exception e) {
                        log.warn("error logEvent: {}", e.getLocalizedMessage());
                    }
                    return Mono.just(new Result(1));
                })
                .flatMap(result -> {

                    try {
                        // Error Results built with Result(1) carry no Long data here, so they fall
                        // through to Result(1) and no end call is made.
                        if (result.getData() != null && (result.getData() instanceof Long)) {
                            return logActionEndWithToken((Long) result.getData(), msg, stateId);
                        }

                    } catch (Exception e) {
                        log.error("logActionEnd: {}", msg);
                    }
                    return Mono.just(new Result(1));
                });
    }

    public void logSomeEventsReactive(ConveyorActions action, String msg, Integer stateId) {
        logSomeEventsReactive(action, msg, stateId, DEFAULT_SRC);
    }

    /**
     * Returns at once after subscribing. The begin, event and end calls run inside separate
     * subscriptions, and the address is fixed to LOCALHOST.
     */
    public void logSomeEventsReactive(ConveyorActions action, String msg, Integer stateId, String source) {
        String extName = "conveyor";

        Mono.deferContextual(ctx -> {
            Mono<Long> monoActionId = Mono.just(-1l);
            try {
                monoActionId = logActionBeginWithToken(action.id(), extName, version, LOCALHOST);

            } catch (Exception e) {
                log.info("logActionBegin: {} ", action.getName());
            }

            monoActionId.doOnNext(actionId -> {
                if (actionId < 0) {
                    log.info("logEvent: {}", msg);
                    return;
                }
                try {

                    logEventWithToken(actionId, source, msg, stateId).subscribe();
                } catch (Exception e) {
                    log.warn("error logEvent: {}", e.getLocalizedMessage());
                }

                if (actionId < 0) {
                    log.info("logActionEnd: {}", msg);
                    return;
                }
                try {

                    logActionEndWithToken(actionId, msg, stateId).subscribe();
                } catch (Exception e) {
                    log.info("logActionEnd: {}", msg);
                }
            })
                    .subscribe();

            // Completes the outer deferred Mono empty; all logging work runs in the inner
            // subscription above.
            return Mono.empty();
        }).subscribe();
    }

    /**
     * Unlike the four-argument overload, this calls the adapter variant that takes no address.
     */
    public Mono<Long> logActionBeginWithToken(String actionId, String extName, String version) {
        Mono<Long> id;
        // Under OAuth2 the begin call is deferred to subscription; otherwise it runs immediately
        // and its id is wrapped in Mono.just.
        if (securityService.isOauth2()) {
            id = securityService.getAuthentication()
                    .map((Authentication authentication) -> {
                        JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken) authentication;
                        Jwt token = jwtAuth.getToken();
                        return token.getTokenValue().toString();
                    }).map(tok -> "Bearer " + tok).map(token -> {

                        return loggerAPIAdapter.logActionBegin(token, actionId, extName, version);

                    });

        } else {
            id = Mono.just(loggerAPIAdapter.logActionBegin(null, actionId, extName, version));
        }

        return id;
    }

    /**
     * Blocking begin that always sends a null token; adapter exceptions propagate to the caller.
     */
    public Long logActionBegin(String actionId, String extName, String version, String address) {
        Long id = loggerAPIAdapter.logActionBegin(null, actionId, extName, version, address);

        return id;
    }

    public Mono<Long> logActionBeginWithToken(String actionId, String extName, String version, String address) {
        Mono<Long> id;
        // Same token handling as the three-argument overload, but the client address is also
        // forwarded to the adapter.
        if (securityService.isOauth2()) {
            id = securityService.getAuthentication()
                    .map((Authentication authentication) -> {
                        JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken) authentication;
                        Jwt token = jwtAuth.getToken();
                        return token.getTokenValue().toString();
                    }).map(tok -> "Bearer " + tok).map(token -> {

                        return loggerAPIAdapter.logActionBegin(token, actionId, extName, version, address);

                    });

        } else {
            id = Mono.just(loggerAPIAdapter.logActionBegin(null, actionId, extName, version, address));
        }

        return id;
    }

    public Mono<Result> logActionEndWithToken(Long actionId, String msg, Integer stateId) {
        // Closes the action without an address. In the non-OAuth branch the call is made
        // synchronously, and success is reported whatever the adapter did, unless it throws.
        if (securityService.isOauth2()) {
            return securityService.getAuthentication()
                    .map((Authentication authentication) -> {
                        JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken) authentication;
                        Jwt token = jwtAuth.getToken();
                        return token.getTokenValue().toString();
                    }).map(tok -> "Bearer " + tok)
                    .map(token -> {
                        loggerAPIAdapter.logActionEnd(token, actionId, msg, stateId);
                        return new Result(0, "");
                    });
        } else {
            loggerAPIAdapter.logActionEnd(null, actionId, msg, stateId);

        }
        return Mono.just(new Result(0, ""));
    }

    /**
     * Address-carrying end call used by logActionEndReactive, which gets the address from the
     * preceding event step.
     */
    public Mono<Result> logActionEndWithToken(Long actionId, String msg, Integer stateId, String address) {
        if (securityService.isOauth2()) {
            return securityService.getAuthentication()
                    .map((Authentication authentication) -> {
                        JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken) authentication;
                        Jwt token = jwtAuth.getToken();
                        return token.getTokenValue().toString();
                    }).map(tok -> "Bearer " + tok)
                    .map(token -> {
                        loggerAPIAdapter.logActionEnd(token, actionId, msg, stateId, address);
                        return new Result(0, "");
                    });
        } else {
            loggerAPIAdapter.logActionEnd(null, actionId, msg, stateId, address);

        }
        return Mono.just(new Result(0, ""));
    }

    /**
     * Blocking end call that always sends a null token and does not check isOauth2().
     */
    public Result logActionEnd(Long actionId, String msg, Integer stateId, String address) {

        loggerAPIAdapter.logActionEnd(null, actionId, msg, stateId, address);

        return new Result(0, "");
    }

    @Override
    public void logActionEnd(Long operId, String msg, ActionStates actionState) {
        // The message is logged locally at error level for ACTION_ERROR and at info level
        // otherwise, before it is sent remotely.
        if (actionState == ActionStates.ACTION_ERROR) {
            log.error(msg);
        } else {
            log.info(msg);
        }
        // Resolves to logActionEnd(long, String, Integer), so operId is unboxed and must not be
        // null.
        logActionEnd(operId, msg, actionState.Id());
    }

    public Mono<Result> logActionEndReactive(Long operId, String msg, ActionStates actionState) {
        if (actionState == ActionStates.ACTION_ERROR) {
            log.error(msg);
        } else {
            log.info(msg);
        }
        // Resolves to the long-based reactive end, which reads the address from the subscriber
        // context.
        return logActionEndReactive(operId, msg, actionState.Id());
    }

    @Override
    public void logEvent(long actionId, String source, String msg, EventStates eventState) {
        // ACTION_ERROR events are logged locally at error level, all others at info level.
        if (eventState == EventStates.ACTION_ERROR) {
            log.error(msg);
        } else {
            log.info(msg);
        }
        // Delegates to the blocking logEvent, which sends LOCALHOST with no token.
        logEvent(actionId, source, msg, eventState.Id());
    }

    @Override
    public Mono<Result> logEventReactive(long actionId, String source, String msg, EventStates eventState) {
        if (eventState == EventStates.ACTION_ERROR) {
            log.error(msg);
        } else {
            log.info(msg);
        }
        // Delegates to logEventReactive(Long, ...), which reads the address from the subscriber
        // context.
        return logEventReactive(actionId, source, msg, eventState.Id());
    }

    @Override
    public Mono<Result> logEventReactive(long actionId, String source, String msg, EventStates eventState, Object data) {
        // Sets data on the Result only when one is emitted; an empty Mono stays empty.
        return logEventReactive(actionId, source, msg, eventState).doOnNext(result -> {
            result.setData(data);
        });
    }

    @Override
    public void singleOperation(ConveyorActions action, String msg, ActionStates state) {
        // Converts the state to its id and uses the blocking begin/end pair.
        singleOperation(action, msg, state.Id());
    }

    public Mono<Result> singleOperationReactive(ConveyorActions action, String msg, ActionStates state) {
        return singleOperationReactive(action, msg, state.Id());
    }

    public Mono<Result> singleOperationReactive(ConveyorActions action, String msg, ActionStates state, Object data) {
        return singleOperationReactive(action, msg, state.Id(), data);
    }

    /**
     * Local log only; no remote call is made.
     */
    @Override
    public Result buildResult(String msg) {
        log.info(msg);
        return new Result(0, msg);
    }

    @Override
    public Result buildSingleResult(ConveyorActions action, String msg) {
        log.info(msg);
        // The returned Result is code 0 even if the remote begin or end failed, since
        // singleOperation does not report errors.
        singleOperation(action, msg, ActionStates.EXECUTED);
        return new Result(0, msg);
    }

    @Override
    public Result buildSingleError(ConveyorActions action, String msg) {
        log.error(msg);
        singleOperation(action, msg, ActionStates.ACTION_ERROR);
        return new Result(1, msg);
    }

    @Override
    public Result buildSingleError(ConveyorActions action, String msg, Exception e) {
        log.error(msg, e);
        singleOperation(action, msg, ActionStates.ACTION_ERROR);
        // The message and the exception's localized message are joined with a space; for example,
        // "Load failed" and "timeout" give "Load failed timeout".
        return new Result(1, msg + " " + e.getLocalizedMessage());
    }

    @Override
    public Result buildSingleResult(ConveyorActions action, String msg, Object data) {
        log.info(msg);
        singleOperation(action, msg, ActionStates.EXECUTED);
        return new Result(0, msg, data);
    }

    /**
     * Local log only, with the stack trace; the Result does not include the exception text.
     */
    @Override
    public Result buildResult(String msg, Exception e) {
        log.error(msg, e);
        return new Result(1, msg);
    }

    @Override
    public Result buildResult(String msg, Object data) {
        log.info(msg);
        return new Result(0, msg, data);
    }

    @Override
    public Result buildResult(Long operId, String msg, Object data) {
        // Closes an action that was opened earlier, as EXECUTED, before returning code 0 with the
        // data.
        logActionEnd(operId, msg, ActionStates.EXECUTED);
        return new Result(0, msg, data);
    }

    @Override
    public Result buildResult(Long operId, String msg, Exception e) {
        // Closes the existing action as ACTION_ERROR; the returned Result carries only msg.
        logActionEnd(operId, msg, ActionStates.ACTION_ERROR);
        return new Result(1, msg);
    }

    @Override
    public Result buildError(Long operId, String msg) {
        logActionEnd(operId, msg, ActionStates.ACTION_ERROR);
        return new Result(1, msg);
    }

    @Override
    public Result buildError(Long operId, String msg, Object data) {
        // Builds on buildError, so the action is closed as ACTION_ERROR before the data is
        // attached.
        Result r = buildError(operId, msg);
        r.setData(data);
        return r;
    }

    @Override
    public Mono<Result> buildSingleResultReactive(ConveyorActions action, String msg) {
        log.info(msg);
        // The emitted Result comes from the end step, not from msg, so its message is not the text
        // passed in here.
        return singleOperationReactive(action, msg, ActionStates.EXECUTED);
    }

    @Override
    public Mono<Result> buildSingleResultReactive(ConveyorActions action, String msg, Object data) {
        log.info(msg);

        return singleOperationReactive(action, msg, ActionStates.EXECUTED, data);
    }

    @Override
    public Mono<Result> buildResultReactive(Long operId, String msg, Object data) {
        // Uses the Long/ActionStates overload, which also logs msg locally before the remote end
        // call.
        return logActionEndReactive(operId, msg, ActionStates.EXECUTED)
                .doOnNext(r -> {
                    r.setData(data);
                });

    }

    @Override
    public Result buildResultReactive(Long operId, String msg, Exception e) {
        // subscribe() starts a separate subscription with an empty context, so the address falls
        // back to LOCALHOST. The method returns before the end call completes.
        logActionEndReactive(operId, msg, ActionStates.ACTION_ERROR).subscribe();
        return new Result(1, msg);
    }

    @Override
    public Result buildSingleErrorReactive(ConveyorActions action, String msg) {
        log.error(msg);
        // Runs the begin and end steps in the background; the returned Result does not reflect
        // whether they succeeded.
        singleOperationReactive(action, msg, ActionStates.ACTION_ERROR).subscribe();
        return new Result(1, msg);
    }

    @Override
    public Result buildSingleErrorReactive(ConveyorActions action, String msg, Exception e) {
        log.error(msg, e);
        singleOperationReactive(action, msg, ActionStates.ACTION_ERROR).subscribe();
        // Same background begin and end as the overload above, and the same message plus exception
        // text as buildSingleError with an exception.
        return new Result(1, msg + " " + e.getLocalizedMessage());
    }

    @Override
    public Result buildErrorReactive(Long operId, String msg) {
        // Fire-and-forget end call with ACTION_ERROR; the error Result is returned at once.
        logActionEndReactive(operId, msg, ActionStates.ACTION_ERROR).subscribe();
        return new Result(1, msg);
    }

    @Override
    public Result buildErrorReactive(Long operId, String msg, Object data) {
        // Gets the error Result from buildErrorReactive, whose end call is already subscribed,
        // then attaches the data before returning.
        Result r = buildErrorReactive(operId, msg);

        r.setData(data);
        return r;
    }
}
