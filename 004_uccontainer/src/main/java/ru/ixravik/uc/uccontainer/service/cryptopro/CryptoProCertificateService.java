package ru.ixravik.uc.uccontainer.service.cryptopro;

import java.util.List;

/**
 * setUsagePeriods takes a List<?>, so the element type is not checked at compile time.
 */
public interface CryptoProCertificateService {
    /**
     * READ<br>
     * Получить информацию от плагина CryptoPro о "установленных на машине" сертификатах и привязать к ним все остальное
     */
    void refreshOsCryptoProCerts();

    /**
     * READ<br>
     * Получить информацию об использовании
     */
    void setUsagePeriods(List<?> certificates, CryptoProCertificateGetFileStrategy getFileStrategy);
}
