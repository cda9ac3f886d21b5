/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package ru.ixravik.uc.skzi.exeptions;

public class InitException extends Exception {
    public InitException(String message) {
        super(message);
    }
}
