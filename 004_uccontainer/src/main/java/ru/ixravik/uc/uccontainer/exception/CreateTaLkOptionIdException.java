/*
 * Checked exception for TaLk creation failures tied to an option id; the message and optional
 * cause go to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CreateTaLkOptionIdException extends Exception {

    public CreateTaLkOptionIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateTaLkOptionIdException(String message) {
        super(message);
    }
}
