/*
 * Checked exception that can be built from a message, a cause, or both, so callers must catch or
 * declare it.
 */
package ru.ixravik.uc.skzi.exceptions;

public class ArjException extends Exception {
    public ArjException(String message) {
        super(message);
    }

    public ArjException(Throwable cause) {
        super(cause);
    }

    public ArjException(String message, Throwable cause) {
        super(message, cause);
    }
}
