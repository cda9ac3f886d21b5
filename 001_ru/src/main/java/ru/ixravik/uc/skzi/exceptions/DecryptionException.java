package ru.ixravik.uc.skzi.exceptions;

/**
 * Checked; the cause-taking forms keep the underlying failure attached.
 */
public class DecryptionException extends Exception {
    public DecryptionException(String message) {
        super(message);
    }

    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecryptionException(Throwable cause) {
        super(cause);
    }
}
