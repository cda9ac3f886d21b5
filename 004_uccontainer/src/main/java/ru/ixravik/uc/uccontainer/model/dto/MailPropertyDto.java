/*
 * Holds mail account credentials and server endpoints: SMTP is required, POP3 and IMAP are
 * optional, and Lombok generates the builder and accessors.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@AllArgsConstructor
@Builder @Data
public class MailPropertyDto {
    @NotNull
    private String username;

    @NotNull
    private String password;

    @NotNull
    private String smtpHost;

    @NotNull
    private Integer smtpPort;

    private String pop3Host;

    private Integer pop3Port;

    private String imapHost;

    private Integer imapPort;
}
