/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package ru.ixravik.uc.skzi.exeptions;

public class UninitException extends Exception {
    public UninitException(String message) {
        super(message);
    }
}
