/*
 * Plain data holder for a signing certificate record, with Lombok-generated accessors, equality
 * and text form.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-arguments constructor takes the fields in declaration order, so reordering them reorders
 * its parameters.
 */
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class SignatureCertificateDto {
    private String keyId;
    private String workCert;
    private String orgName;
    private LocalDate certDateFrom;
    private LocalDate certDateTo;
    private LocalDate keyDateFrom;
    private LocalDate keyDateTo;
}
