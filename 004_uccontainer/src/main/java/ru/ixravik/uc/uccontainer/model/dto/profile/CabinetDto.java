/*
 * Holds a profile's cabinet access: address, login, password, a cryptcp value and nested
 * certificate settings.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CabinetDto {
    private String url;
    private String login;
    private String password;
    private String cryptcp;
    private CertificatesDto certificates;
}
