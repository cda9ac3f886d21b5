/*
 * Checked exception that carries only a message, with no cause attached.
 */
package ru.ixravik.uc.skzi.exceptions;

public class DetachSignException extends Exception {
    public DetachSignException(String message) {
        super(message);
    }
}
