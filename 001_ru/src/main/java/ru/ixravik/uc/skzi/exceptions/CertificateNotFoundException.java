package ru.ixravik.uc.skzi.exceptions;

/**
 * Исключение, когда не может найти сертификат в хранилище
 */
public class CertificateNotFoundException extends Exception {
    /**
     * Checked, and only a message is taken, so no underlying cause is kept.
     */
    public CertificateNotFoundException(String message) {
        super(message);
    }
}
