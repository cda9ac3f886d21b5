/*
 * Checked exception built from a message, a cause, or both; a cause alone yields the cause's
 * toString as message.
 */
package ru.ixravik.uc.uccontainer.exception;

public class SignEmptyOptionException extends Exception {
    public SignEmptyOptionException(String message) {
        super(message);
    }

    public SignEmptyOptionException(Throwable cause) {
        super(cause);
    }

    public SignEmptyOptionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
