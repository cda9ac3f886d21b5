package ru.ixravik.uc.uccontainer.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Constructor parameters follow field order, and five of them are adjacent Strings, so a reorder
 * still compiles but swaps paths.
 */
@Data
@AllArgsConstructor
public class SignaturaSystemCertsPaths {
    private boolean useSignatureProfile;
    private String signatureProfileName;
    private String recipientsCertificatesByProfile; // путь с сертификатами получателей по профилю
    private String publicCert; // путь с открытым сертификатом отправителя
    private String personalCert; // путь с закрытым сертификатом отправителя
    private String recipientsCertificates; // путь с сертификатами получателей
}
