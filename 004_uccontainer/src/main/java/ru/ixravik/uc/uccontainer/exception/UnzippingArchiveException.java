/*
 * Checked exception carrying a message, optionally with the cause kept for getCause and stack
 * traces.
 */
package ru.ixravik.uc.uccontainer.exception;

public class UnzippingArchiveException extends Exception {
    public UnzippingArchiveException(String message) {
        super(message);
    }

    public UnzippingArchiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
