/*
 * Checked exception built from a message or a cause, never both together.
 */
package ru.ixravik.uc.uccontainer.exception;

public class TpkgOutDublicateAccessException extends Exception {
    public TpkgOutDublicateAccessException(String message) { super(message); }

    public TpkgOutDublicateAccessException(Throwable cause) { super(cause); }
}
