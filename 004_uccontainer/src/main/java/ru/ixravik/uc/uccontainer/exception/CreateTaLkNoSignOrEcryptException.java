/*
 * Common checked parent of CreateTaLkNoSignException and CreateTaLkNoEncryptException, which lets
 * callers handle either case in one catch.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CreateTaLkNoSignOrEcryptException extends Exception{

    public CreateTaLkNoSignOrEcryptException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateTaLkNoSignOrEcryptException(String message) {
        super(message);
    }

}
