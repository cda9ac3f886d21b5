/*
 * Describes a key with the same dates, organization and issuer as CertificateDto, but with a
 * workCert string where CertificateDto has certName. It also nests a list of CertificateDto
 * entries, and Lombok supplies the accessors, equals and both constructors.
 */
package ru.ixravik.uc.uccontainer.model.dto.signatura;

import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class KeyInfoDto {
    private String keyId;
    private String workCert;
    private String orgName;
    private String issuer;
    private LocalDate certDateFrom;
    private LocalDate certDateTo;
    private LocalDate keyDateFrom;
    private LocalDate keyDateTo;
    private List<CertificateDto> certificates;
}
