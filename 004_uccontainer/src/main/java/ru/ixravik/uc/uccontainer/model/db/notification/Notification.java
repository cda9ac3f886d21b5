/*
 * JPA entity for a notification raised by a journal operation. It links through foreign keys to
 * the LogActionExt that caused it and to the NotificationType that says how it is shown. Per-user
 * read and hide marks are kept apart in UserNotification, keyed by this id as notificationId.
 */
package ru.ixravik.uc.uccontainer.model.db.notification;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;

/**
 * Уведомление по операции журнала; dateDisplay заполняется, когда уведомление показано.
 */
@Entity
@Table(schema = "uncl_core", name = "notification")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Notification {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String message;
    private LocalDateTime dateDisplay;
    /**
     * Both links are fetched eagerly, so loading a notification also loads its operation and its
     * type.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "log_action_ext_id")
    private LogActionExt logActionExt;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "notification_type_id")
    private NotificationType notificationType;
}
