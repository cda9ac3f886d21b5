/*
 * Checked exception built from a message, a cause, or both, each passed unchanged to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class TelnetConnectionException extends Exception {
    public TelnetConnectionException(String message) {
        super(message);
    }

    public TelnetConnectionException(Throwable cause) {
        super(cause);
    }

    public TelnetConnectionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
