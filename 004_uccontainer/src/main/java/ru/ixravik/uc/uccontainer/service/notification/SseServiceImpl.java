/*
 * Keeps server-sent event connections per user and pushes plain messages or typed events either to
 * one user's connections or to everyone's. subscribe creates an emitter with a 15-minute timeout
 * and records it twice: in a map from uid to that user's emitters, and in a flat list. The flat
 * list only feeds the 30-second heartbeat, while targeted and broadcast sends read the map. A
 * failed send, or an error or completion callback, unlinks the emitter, and a uid whose list
 * becomes empty is dropped from the map. Every send loop iterates over a copy of a list so that
 * removals made during the loop don't disturb it.
 */
package ru.ixravik.uc.uccontainer.service.notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;

/**
 * Сервис для отправки событий SSE
 */
@Service
public class SseServiceImpl implements SseService {
    private static final Logger log = LoggerFactory.getLogger(SseServiceImpl.class);

    /**
     * Supplies the uid of the current caller, which becomes the map key in subscribe.
     */
    private final DeltaSecurityService deltaSecurityService;

    //таймаут 15 мин
    public static final long TIMEOUT = 15 * 60 * 1000;

    /**
     * Emitters grouped by uid; an entry exists only while its list is non-empty, so the key set is
     * the current subscriber set.
     */
    private final Map<String, List<SseEmitter>> emittersMap = new ConcurrentHashMap<>();
    /**
     * Flat registry of emitters used only by the heartbeat; it holds no uid, which is why the
     * single-argument removeEmitterFromMap has to search every map list to find the owner.
     */
    private final List<SseEmitter> emittersList = new CopyOnWriteArrayList<>();

    /**
     * Runs 30 s after the previous run finishes; pinging each emitter makes closed or broken
     * connections fail a send so they get pruned even when no real traffic is flowing.
     */
    @Scheduled(fixedDelay = 30000)
    public void checkActiveEmitters(){
        // Snapshot, because sendHeartBeat removes entries from emittersList while the pass is
        // running.
        List<SseEmitter> copyEmittersList = new ArrayList<>(emittersList);
        log.debug("start checkActiveEmitters, copyEmittersList size:{}", copyEmittersList.size());
        copyEmittersList.forEach(this::sendHeartBeat);
    }

    private void sendHeartBeat(SseEmitter emitter) {
        if ( emitter != null) {
            try {
                log.debug("heartbeat {}", emitter);
                emitter.send(SseEmitter.event()
                        .name("heartbeat")
                        .data("ping"));
            } catch(IllegalStateException e) {
                // A send on an emitter that has already completed throws IllegalStateException, so
                // it is only unregistered here, without a further complete call.
                log.debug("Эмиттер {} уже завершён",  emitter);
                removeEmitterFromMap(emitter);
                emittersList.remove(emitter);
            } catch (IOException e) {
                log.debug("Heartbeat failed for emitter {}, removing...", emitter);
                removeEmitterFromMap(emitter);
                emittersList.remove(emitter);
                try {
                    log.debug("try complete emitter {}", emitter);
                    // complete can itself fail on a broken connection, so its errors are only
                    // logged and the emitter stays unregistered.
                    emitter.complete();
                } catch (Exception ex) {
                    log.debug("Error completing emitter {}:", emitter, ex);
                }
            }
        }
    }

    @Override
    public SseEmitter subscribe() {
        // All emitters of one user share a map entry, e.g. two open tabs of the same user give a
        // list of two emitters.
        String uid = deltaSecurityService.getCurrentUID();
        SseEmitter sseEmitter = newSubscriber(uid);
        // ConcurrentHashMap.compute is atomic per key, so two concurrent subscribes for one uid
        // can't each create a list and lose one of the emitters.
        emittersMap.compute(uid, (key, current) -> {
            List<SseEmitter> list = current != null ? current : new CopyOnWriteArrayList<>();
            list.add(sseEmitter);
            return list;
        });

        emittersList.add(sseEmitter);

        return sseEmitter;
    }

    private SseEmitter newSubscriber(String uid) {
        log.debug("SSE newSubscriber {}", uid);
        // TIMEOUT is 15 * 60 * 1000 = 900000 ms; when it elapses, the emitter's onTimeout callback
        // runs.
        SseEmitter emitter = new SseEmitter(TIMEOUT);

        emitter.onTimeout(() -> {
            log.debug("SSE emitter {} timeout for {}", emitter, uid);
            removeEmitterFromMap(uid, emitter);
        });
        emitter.onCompletion(() -> {
            log.debug("SSE emitter {} completed for {}", emitter, uid);
            removeEmitter(uid, emitter);
        });
        emitter.onError((e) -> {
            log.debug("SSE error emitter {} on subscriber {}: {}", emitter, uid, e.getLocalizedMessage());
            removeEmitter(uid, emitter);
        });
        log.debug("new SSE emitter {}", emitter);
        return emitter;
    }

    /**
     * Acts only while the emitter is still in the flat list; it then scans every uid's list to
     * recover the owner, because nothing else records it.
     */
    private void removeEmitterFromMap(SseEmitter sseEmitter) {
        if (emittersList.contains(sseEmitter)) {
            emittersList.remove(sseEmitter);
            AtomicReference<String> uidForRemove = new AtomicReference<>();
            emittersMap.forEach((uid, sseEmitters) -> {
                if (sseEmitters.contains(sseEmitter)) {
                    uidForRemove.set(uid);
                }
            });
            // Stays null when no list contains the emitter, and hasText then skips the map update.
            if (StringUtils.hasText(uidForRemove.get())) {
                removeEmitterFromMap(uidForRemove.get(), sseEmitter);
            }
        }
    }

    private void removeEmitterFromMap(String uid, SseEmitter sseEmitter) {
        // Returning null from computeIfPresent deletes the key, so a uid vanishes from
        // getSubscribers with its last emitter; an unknown uid is a no-op.
        emittersMap.computeIfPresent(uid, (key, sseEmitters) -> {
            sseEmitters.remove(sseEmitter);
            log.debug("SSE emmiter {} removed for {}", sseEmitter, uid);
            if (sseEmitters.isEmpty()) {
                log.debug("SSE subscriber {} removed from map", uid);
                return null;
            }
            return sseEmitters;
        });
    }

    /**
     * Shared cleanup for send failures and for completion and error callbacks: unlinks the emitter
     * from both registries.
     */
    private void removeEmitter(String uid, SseEmitter sseEmitter) {
        emittersList.remove(sseEmitter);
        removeEmitterFromMap(uid, sseEmitter);
    }

    @Override
    public void sendMessage(String uid, String message) {
        log.debug("SSE sendMessage to {}: {}", uid, message);
        if (emittersMap.containsKey(uid)) {
            // Copy, because a failed send calls removeEmitter on the same list during the loop.
            for(SseEmitter sseEmitter : new ArrayList<>(emittersMap.get(uid))) {
                sendMessage(uid, sseEmitter, message);
            }
        }
    }

    /**
     * Any RuntimeException or IOException drops the emitter; the message is not retried, and the
     * remaining emitters are still tried by the caller's loop.
     */
    private void sendMessage(String uid, SseEmitter sseEmitter, String message) {
        try {
            sseEmitter.send(SseEmitter.event().name("message").data(message));
        } catch (RuntimeException e) {
            if (e instanceof IllegalStateException) {
                log.warn("SSE Emitter for {} closed — client disconnected", uid);
            } else {
                log.warn("RuntimeException send SSE for {}: {}", uid, e.getLocalizedMessage());
            }
            removeEmitter(uid, sseEmitter);
        } catch (IOException e) {
            log.warn("Error send SSE message to {}: {}", uid, e.getLocalizedMessage());
            removeEmitter(uid, sseEmitter);
        }
    }

    @Override
    public void broadcastMessage(String message) {
        log.debug("SSE broadcastMessage: {}", message);
        for (Map.Entry<String, List<SseEmitter>> emitterEntry : emittersMap.entrySet()) {
            for (SseEmitter sseEmitter : new ArrayList<>(emitterEntry.getValue())) {
                sendMessage(emitterEntry.getKey(), sseEmitter, message);
            }
        }
    }

    @Override
    public void sendEvent(String uid, SseEvent sseEvent) {
        log.debug("SSE sendEvent to {}:{}", uid, sseEvent);
        // No entry means the uid has no open emitters, so nothing is sent.
        List<SseEmitter> currentEmitters = emittersMap.get(uid);
        if (currentEmitters == null) {
            return;
        }
        List<SseEmitter> sseEmitters = new ArrayList<>(currentEmitters);
        for (SseEmitter sseEmitter : sseEmitters) {
            if (sseEmitter != null) {
                try {
                    // The SSE event name is the enum constant name of sseEvent.sseEventTypeEnum,
                    // and the whole sseEvent object is passed as the data.
                    sseEmitter.send(SseEmitter.event().name(sseEvent.sseEventTypeEnum.name()).data(sseEvent));
                } catch (RuntimeException e) {
                    if (e instanceof IllegalStateException) {
                        log.warn("SSE Emitter for {} closed — client disconnected", uid);
                    } else {
                        log.warn("RuntimeException send SSE for {}: {}", uid, e.getLocalizedMessage());
                    }
                    removeEmitter(uid, sseEmitter);
                } catch (IOException e) {
                    log.warn("Error send SSE message to {}: {}", uid, e.getLocalizedMessage());
                    removeEmitter(uid, sseEmitter);
                }
            }
        }
    }

    @Override
    public void broadcastEvent(SseEvent sseEvent) {
        log.debug("SSE broadcastEvent:{}", sseEvent);
        for (Map.Entry<String, List<SseEmitter>> emitterEntry : emittersMap.entrySet()) {
            // Each call re-reads that uid's list and copies it, so emitters pruned by earlier
            // sends are skipped.
            sendEvent(emitterEntry.getKey(), sseEvent);
        }
    }

    @Override
    public Set<String> getSubscribers() {
        // Returns a copy, so callers can't change the map's keys and later subscriptions don't
        // change the returned set.
        return new HashSet<>(emittersMap.keySet());
    }

    public SseServiceImpl(final DeltaSecurityService deltaSecurityService) {
        this.deltaSecurityService = deltaSecurityService;
    }
}
