/*
 * Checked exception created from a message, a cause, or both; with only a cause, the message is
 * cause.toString().
 */
package ru.ixravik.uc.uccontainer.exception;

public class SignOptionMismatchException extends Exception {
    public SignOptionMismatchException(String message) {
        super(message);
    }

    public SignOptionMismatchException(Throwable cause) {
        super(cause);
    }

    public SignOptionMismatchException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
