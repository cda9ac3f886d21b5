/*
 * Lombok-generated data holder for a system key's fields; the all-arguments constructor takes them
 * in declaration order, from name to recipientsCertificates.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignaturaSystemKeyDto {
    private String name;
    private String pluginId;
    private String regNumOrg;
    private String profileName;
    private String pinCode;
    private String recipientsCertificates;
}
