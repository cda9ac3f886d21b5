/*
 * Carries certificate details as plain strings; Lombok generates accessors, equality, toString, an
 * empty constructor and one taking every field in declaration order.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@lombok.Data
@AllArgsConstructor
@NoArgsConstructor
public class CertificateDto {
    private String keyId;

    private String subject;

    private String issuer;

    private String serialNumber;

    private String algorithm;

    private String issuerUID;

    private String subjectUID;

    private String issuerAltNameOrgName;

    private String subjectAltNameOrgName;
}
