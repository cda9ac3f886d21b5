/*
 * Holds the SMTP settings for user mail notices; the port stays a string.
 */
package ru.ixravik.uc.uccontainer.model.dto.notification;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Настройки SMTP-сервера для почтовых уведомлений пользователей.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MailNoticeConfigDto {
    /**
     * Primitive flags, so an unset switch here or in useSSL reads as false.
     */
    private boolean useMailNoticeService;
    private String host;
    private String port;
    private String login;
    private String password;
    private String protocol;
    private String senderAddr;
    private boolean useSSL;
}
