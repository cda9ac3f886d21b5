/*
 * Describes a certificate by mode, file id, path and fingerprint, and accepts its usage periods.
 */
package ru.ixravik.uc.uccontainer.service.cryptopro;

public interface CryptoProCertificate {

    CryptoProCertificateModeEnum getModeEnum();

    void setCryptoProCertificateUsagePeriods(CryptoProCertificateUsagePeriods usagePeriods);

    Long getCertFileId();

    String getCertPath();

    String getFingerPrint();

}
