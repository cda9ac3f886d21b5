/*
 * Contract for SSE messaging: subscribe returns an emitter, and plain text or SseEvent objects go
 * to one named subscriber or to all of them. getSubscribers returns the current names.
 */
package ru.ixravik.uc.uccontainer.service.notification;

import java.util.Set;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface SseService {
  SseEmitter subscribe();

  void sendMessage(final String subscriber, final String message);

  void broadcastMessage(final String message);

  void sendEvent(final String subscriber, SseEvent sseEvent);

  void broadcastEvent(SseEvent sseEvent);

  Set<String> getSubscribers();
}
