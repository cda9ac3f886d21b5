/*
 * Holds system mail connection settings; SystemMailSettingsDto extends it without adding fields.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Системные параметры почтового соединения (прием квитанций и отправка писем).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemMailSettings {
    /**
     * host, login, password, protocol and port describe the receiving side, while smtpHost and
     * smtpPort below describe sending.
     */
    private String host;
    private String login;
    private String password;
    private String protocol;
    private String port;
    /**
     * Primitive flags here and below default to false when absent.
     */
    private boolean ssl;
    private boolean deleteKvitEmails;
    private String smtpHost;
    private String smtpPort;
    private String senderAddress;
    private String recipients;
    private boolean useSeenFlag;
}
