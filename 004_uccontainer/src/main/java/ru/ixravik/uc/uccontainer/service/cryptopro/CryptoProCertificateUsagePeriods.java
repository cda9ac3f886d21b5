/*
 * Holds start and end dates for a certificate and its private key.
 */
package ru.ixravik.uc.uccontainer.service.cryptopro;

import java.util.Date;

import lombok.Data;

@Data
public class CryptoProCertificateUsagePeriods {
    Date notBefore;
    Date notAfter;
    Date notBeforeKey;
    Date notAfterKey;
}
