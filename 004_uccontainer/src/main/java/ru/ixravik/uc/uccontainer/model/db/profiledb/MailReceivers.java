/*
 * Maps one e-mail address in uncl_core.mail_receivers, attached to a mail setting by a plain id
 * rather than a JPA association.
 */
package ru.ixravik.uc.uccontainer.model.db.profiledb;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Получатель рассылки настроек электронной почты (mailSettings - id настройки).
 */
@Entity
@Table(schema = "uncl_core", name = "mail_receivers")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MailReceivers {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * A bare Long holding the MailSettings id, so JPA neither loads the setting with the receiver
     * nor cascades anything between them.
     */
    private Long mailSettings;
    private String email;
}
