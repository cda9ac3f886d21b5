/*
 * Carries one certificate's identifying strings plus two separate validity ranges, one for the
 * certificate and one for the key.
 */
package ru.ixravik.uc.uccontainer.model.dto.signatura;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignaturaCertificateDto {
    private String keyId;
    private String workCert;
    private String orgName;
    private String issuer;
    private LocalDate certDateFrom;
    private LocalDate certDateTo;
    private LocalDate keyDateFrom;
    private LocalDate keyDateTo;
}
