/*
 * Checked exception created from a message, a cause, or both, with the cause kept for chained
 * stack traces.
 */
package ru.ixravik.uc.uccontainer.exception;

public class RestoreTpkgException extends Exception {
    public RestoreTpkgException(String message) {
        super(message);
    }

    public RestoreTpkgException(Throwable cause) {
        super(cause);
    }

    public RestoreTpkgException(String message, Throwable cause) {
        super(message, cause);
    }
}
