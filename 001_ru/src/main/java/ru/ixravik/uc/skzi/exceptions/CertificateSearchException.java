package ru.ixravik.uc.skzi.exceptions;

/**
 * Исключение, когда не удалось найти сертификат в хранилище
 */
public class CertificateSearchException extends Exception {
    /**
     * Only a message is taken, so any underlying cause is dropped.
     */
    public CertificateSearchException(String message) {
        super(message);
    }
}
