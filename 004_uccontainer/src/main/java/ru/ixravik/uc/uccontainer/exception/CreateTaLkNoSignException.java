/*
 * Missing-signature variant of CreateTaLkNoSignOrEcryptException, caught by any handler for that
 * parent; its constructors just delegate.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CreateTaLkNoSignException extends CreateTaLkNoSignOrEcryptException {

    public CreateTaLkNoSignException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateTaLkNoSignException(String message) {
        super(message);
    }
}
