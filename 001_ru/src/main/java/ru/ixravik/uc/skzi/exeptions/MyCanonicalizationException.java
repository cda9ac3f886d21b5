/*
 * Checked exception with two constructors; one keeps an underlying cause so the original stack
 * trace survives wrapping.
 */
package ru.ixravik.uc.skzi.exeptions;

public class MyCanonicalizationException extends Exception {

    public MyCanonicalizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MyCanonicalizationException(String message) {
        super(message);
    }
}
