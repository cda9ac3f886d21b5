/*
 * Checked exception built from a message, with an optional underlying cause kept for the stack
 * trace.
 */
package ru.ixravik.uc.skzi.exceptions;

public class MyCanonicalizationException extends Exception {
    public MyCanonicalizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MyCanonicalizationException(String message) {
        super(message);
    }
}
