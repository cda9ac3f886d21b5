/*
 * Carries one notice to the interface: topic, text and a structured NotificationDefaultDataDto
 * payload.
 */
package ru.ixravik.uc.uccontainer.model.dto.notification;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Уведомление для интерфейса: тема, текст и данные.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NotificationMessageDto {
    private String topic;
    private String text;
    private NotificationDefaultDataDto data;
}
