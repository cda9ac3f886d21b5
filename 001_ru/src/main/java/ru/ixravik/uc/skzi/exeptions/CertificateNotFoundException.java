/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package ru.ixravik.uc.skzi.exeptions;

public class CertificateNotFoundException extends Exception {
    public CertificateNotFoundException(String message) {
        super(message);
    }
}
