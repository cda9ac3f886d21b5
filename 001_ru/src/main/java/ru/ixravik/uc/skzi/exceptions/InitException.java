/*
 * Unchecked exception with a message only, so callers need not declare it.
 */
package ru.ixravik.uc.skzi.exceptions;

public class InitException extends RuntimeException {
    public InitException(String message) {
        super(message);
    }
}
