/*
 * Checked exception built from either a message or a cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class TpkgOutDeleteStateException extends Exception{

    public TpkgOutDeleteStateException(String message) {
        super(message);
    }

    public TpkgOutDeleteStateException(Throwable cause) {
        super(cause);
    }
}
