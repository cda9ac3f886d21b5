package ru.ixravik.uc.skzi.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes these nine strings in declaration order, so reordering fields
 * breaks callers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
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
