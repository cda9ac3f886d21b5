/*
 * JPA entity for one notification-method lookup row. Its id is assigned, not generated, so rows
 * must be inserted with explicit ids.
 */
package ru.ixravik.uc.uccontainer.model.db.notification;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Способ уведомления (уведомления, модальные и диалоговые окна, e-mail) с иконкой.
 */
@Entity
@Table(schema = "uncl_core", name = "notification_type")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NotificationType {
    @Id
    private Integer id;
    private String code;
    private String name;
    private String iconPath;
}
