/*
 * Checked exception for missing or invalid input parameters; the two-argument constructor keeps
 * the underlying cause in the chain.
 */
package ru.ixravik.uc.uccontainer.exception;

/**
 * Недопустимые или незаданные входные параметры.
 */
public class InputParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public InputParameterException(String message) {
        super(message);
    }

    public InputParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
