/*
 * Checked exception accepting a message, a cause, or both, without adding any state of its own.
 */
package ru.ixravik.uc.uccontainer.exception;

public class SignOptionException extends Exception {
    public SignOptionException(String message) {
        super(message);
    }

    public SignOptionException(Throwable cause) {
        super(cause);
    }

    public SignOptionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
