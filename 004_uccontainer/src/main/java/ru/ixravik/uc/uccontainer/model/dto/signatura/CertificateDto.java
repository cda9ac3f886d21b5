/*
 * Holds one certificate's key id, name, organization and issuer, plus two date ranges. One range
 * covers the certificate and the other covers the key, with all dates as LocalDate values without
 * a time part.
 */
package ru.ixravik.uc.uccontainer.model.dto.signatura;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CertificateDto {
    private String keyId;
    private String certName;
    private String orgName;
    private String issuer;
    private LocalDate certDateFrom;
    private LocalDate certDateTo;
    private LocalDate keyDateFrom;
    private LocalDate keyDateTo;
}
