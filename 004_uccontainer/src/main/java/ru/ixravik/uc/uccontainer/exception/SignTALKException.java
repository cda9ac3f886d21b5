/*
 * Checked exception with message, cause, and message-plus-cause constructors that pass straight to
 * Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class SignTALKException extends Exception {
    public SignTALKException(String message) {
        super(message);
    }

    public SignTALKException(Throwable cause) {
        super(cause);
    }

    public SignTALKException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
