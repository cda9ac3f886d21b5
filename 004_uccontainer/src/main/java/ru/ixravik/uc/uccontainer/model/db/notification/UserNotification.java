/*
 * JPA entity for one user's read and visibility marks on a notification; it links through the
 * plain ids notificationId and userId, not through entity relations.
 */
package ru.ixravik.uc.uccontainer.model.db.notification;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Отметка пользователя по уведомлению: readFlag 1 - прочитано, stat 0 - скрыто, 1 - показывается.
 */
@Entity
@Table(schema = "uncl_core", name = "user_notification")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserNotification {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long notificationId;
    private Long userId;
    /**
     * Primitive ints default to 0, so a newly built object starts unread and hidden until these
     * are set.
     */
    private int readFlag;
    private int stat;
}
