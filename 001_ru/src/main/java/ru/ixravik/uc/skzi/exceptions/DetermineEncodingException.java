/*
 * Checked exception built from a message, with an optional underlying cause kept for the stack
 * trace.
 */
package ru.ixravik.uc.skzi.exceptions;

public class DetermineEncodingException extends Exception {
    public DetermineEncodingException(String message, Throwable cause) {
        super(message, cause);
    }

    public DetermineEncodingException(String message) {
        super(message);
    }
}
