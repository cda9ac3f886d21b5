/*
 * JPA entity that decides, for a journal action and a notification type, whether to notify and
 * what text to use. It points to the action description LoggerActionExt rather than to a logged
 * operation, so it is a rule for a kind of action, not for one run of it.
 */
package ru.ixravik.uc.uccontainer.model.db.notification;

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

import ru.ixravik.uc.uccontainer.model.db.logger.LoggerActionExt;

/**
 * Настройка уведомлений о действии журнала для способа уведомления: stat 1 - уведомлять,
 * msgAlgorithm - текст вместо сообщения операции.
 */
@Entity
@Table(schema = "uncl_core", name = "notification_setting")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NotificationSetting {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * action_id joins on LoggerActionExt's string primary key actionId, not on a numeric id.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "action_id")
    private LoggerActionExt action;
    /**
     * The same notification type entity that Notification links to, fetched eagerly here too.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "notification_type_id")
    private NotificationType notificationType;
    private String msgAlgorithm;
    private Integer stat;
}
