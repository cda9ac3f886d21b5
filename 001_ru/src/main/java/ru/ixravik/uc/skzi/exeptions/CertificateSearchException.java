/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package ru.ixravik.uc.skzi.exeptions;

public class CertificateSearchException extends Exception {
    public CertificateSearchException(String message) {
        super(message);
    }
}
