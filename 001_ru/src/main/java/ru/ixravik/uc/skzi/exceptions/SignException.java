package ru.ixravik.uc.skzi.exceptions;

/**
 * Checked; the cause-taking forms keep the underlying failure attached.
 */
public class SignException extends Exception {
    public SignException(String message) {
        super(message);
    }

    public SignException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignException(Throwable cause) {
        super(cause);
    }
}
