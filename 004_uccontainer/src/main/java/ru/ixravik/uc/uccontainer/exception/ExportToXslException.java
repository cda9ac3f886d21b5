/*
 * Checked exception for Xsl export failures, built from a message or from a cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class ExportToXslException extends Exception {
    public ExportToXslException(String message) {
        super(message);
    }

    public ExportToXslException(Throwable cause) {
        super(cause);
    }
}
