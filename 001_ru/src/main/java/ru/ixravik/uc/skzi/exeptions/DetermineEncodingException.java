/*
 * Checked exception with two constructors; one keeps an underlying cause so the original stack
 * trace survives wrapping.
 */
package ru.ixravik.uc.skzi.exeptions;

public class DetermineEncodingException extends Exception {

    public DetermineEncodingException(String message, Throwable cause) {
        super(message, cause);
    }

    public DetermineEncodingException(String message) {
        super(message);
    }

}
