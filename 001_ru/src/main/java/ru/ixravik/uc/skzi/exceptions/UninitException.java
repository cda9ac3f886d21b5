/*
 * Unchecked exception with a message only, so callers need not declare it.
 */
package ru.ixravik.uc.skzi.exceptions;

public class UninitException extends RuntimeException {
    public UninitException(String message) {
        super(message);
    }
}
