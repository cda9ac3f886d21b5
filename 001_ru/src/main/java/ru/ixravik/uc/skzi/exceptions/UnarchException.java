/*
 * Checked exception that can be built from a message, a cause, or both, so callers must catch or
 * declare it.
 */
package ru.ixravik.uc.skzi.exceptions;

public class UnarchException extends Exception {
    public UnarchException(String message) {
        super(message);
    }

    public UnarchException(Throwable cause) {
        super(cause);
    }

    public UnarchException(String message, Throwable cause) {
        super(message, cause);
    }
}
