/*
 * Missing-encryption variant of CreateTaLkNoSignOrEcryptException, so a catch of that parent also
 * catches it; its constructors just delegate.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CreateTaLkNoEncryptException extends CreateTaLkNoSignOrEcryptException {

    public CreateTaLkNoEncryptException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateTaLkNoEncryptException(String message) {
        super(message);
    }
}
