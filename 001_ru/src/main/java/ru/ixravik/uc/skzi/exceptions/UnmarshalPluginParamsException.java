/*
 * Checked exception that carries only a message, with no cause attached.
 */
package ru.ixravik.uc.skzi.exceptions;

public class UnmarshalPluginParamsException extends Exception {
    public UnmarshalPluginParamsException(String message) {
        super(message);
    }
}
