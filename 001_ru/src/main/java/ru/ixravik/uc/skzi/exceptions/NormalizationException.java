package ru.ixravik.uc.skzi.exceptions;

/**
 * Checked; raised when an XML file cannot be parsed and written back normalized.
 */
public class NormalizationException extends Exception {
    public NormalizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
