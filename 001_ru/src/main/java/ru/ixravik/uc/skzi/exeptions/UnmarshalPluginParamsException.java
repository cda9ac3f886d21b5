/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package ru.ixravik.uc.skzi.exeptions;

public class UnmarshalPluginParamsException extends Exception {
    public UnmarshalPluginParamsException(String message) {
        super(message);
    }
}
