/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package ru.ixravik.uc.skzi.exeptions;

public class DetachSignException extends Exception {
    public DetachSignException(String message) {
        super(message);
    }
}
