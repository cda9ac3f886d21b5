/*
 * Checked exception built from a message, with an optional cause kept for the stack trace.
 */
package ru.ixravik.uc.skzi.exceptions;

public class UnzippingArchiveException extends Exception {
    public UnzippingArchiveException(String message) {
        super(message);
    }

    public UnzippingArchiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
