package ru.ixravik.uc.uccontainer.service.cryptopro;

/**
 * Способ указания сертификата в плагине CryptoPro<br>
 */
public enum CryptoProCertificateModeEnum {

    /**
     * Путь к сертификату в ОС
     */
    FILEPATH,
    /**
     * SHA1 сертификата в ОС
     */
    THUMBPRINT,

    /**
     * Файл сертификата загружен из ОС, присвоен Id.
     */
    FILE,
    ;

    /**
     * Stored ordinals depend on constant order, so reordering constants changes which mode they
     * map to. Negative or too-large values throw IllegalArgumentException.
     */
    public static CryptoProCertificateModeEnum getByOrdinal(int ordinal) {
        if (ordinal >= 0 && values().length > ordinal) {
            return values()[ordinal];
        }
        throw new IllegalArgumentException("Такого режима не предусмотрено =" + ordinal);
    }


}
