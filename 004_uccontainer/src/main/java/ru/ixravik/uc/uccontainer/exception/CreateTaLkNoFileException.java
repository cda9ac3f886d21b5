/*
 * Checked exception for TaLk creation with no file; the message and optional cause go to
 * Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CreateTaLkNoFileException extends Exception {

    public CreateTaLkNoFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateTaLkNoFileException(String message) {
        super(message);
    }
}
