/*
 * Checked exception taking a message, a cause, or both; the cause is kept for getCause and chained
 * traces.
 */
package ru.ixravik.uc.uccontainer.exception;

public class SignFileException extends Exception {
    public SignFileException(String message) {
        super(message);
    }

    public SignFileException(Throwable cause) {
        super(cause);
    }

    public SignFileException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
