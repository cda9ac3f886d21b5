package ru.ixravik.uc.skzi.exceptions;

/**
 * Checked; the cause-taking forms keep the underlying failure attached.
 */
public class EncryptionException extends Exception {
    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
