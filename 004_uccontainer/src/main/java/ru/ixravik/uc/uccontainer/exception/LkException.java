/*
 * Checked LK exception; one string is kept as is, a string plus a Throwable records a cause, and
 * other extra arguments feed String.format.
 */
package ru.ixravik.uc.uccontainer.exception;

public class LkException extends Exception {
    public LkException(String message) {
        super(message);
    }

    public LkException(String message, Throwable cause) {
        super(message, cause);
    }

    public LkException(String format, Object... args) {
        super(String.format(format, args));
    }


}
