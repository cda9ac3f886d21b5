/*
 * Checked exception with message, cause and combined constructors, all delegating directly to
 * Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class TpkgException extends Exception {
    public TpkgException(String message) { super(message); }

    public TpkgException(Throwable cause) { super(cause); }

    public TpkgException(String message, Throwable cause) { super(message, cause); }
}
