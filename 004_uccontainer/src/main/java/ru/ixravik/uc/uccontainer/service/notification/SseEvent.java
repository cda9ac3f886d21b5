/*
 * Payload sent to an SSE subscriber: event type, timestamp, text message and an untyped object
 * list, with accessors and a builder generated by Lombok.
 */
package ru.ixravik.uc.uccontainer.service.notification;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SseEvent {
  SseEventTypeEnum sseEventTypeEnum;
  ZonedDateTime eventDateTime;
  String message;
  List<?> objects;
}
