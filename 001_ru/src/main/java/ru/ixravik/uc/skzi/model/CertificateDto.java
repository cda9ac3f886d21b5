/*
 * Mutable data holder for certificate details. Lombok generates getters, setters, equals, hashCode
 * and toString over every field, plus an empty constructor for code that fills fields after
 * creation.
 */
package ru.ixravik.uc.skzi.model;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes the fields in declaration order, so reordering fields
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
    private String certName;
    private String orgName;
    /**
     * These four validity bounds hold calendar days only, with no time of day or zone.
     */
    private LocalDate certDateFrom;
    private LocalDate certDateTo;
    private LocalDate keyDateFrom;
    private LocalDate keyDateTo;
}
