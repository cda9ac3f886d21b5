/*
 * Checked exception; the message-plus-cause form accepts only an Exception cause, not an arbitrary
 * Throwable.
 */
package ru.ixravik.uc.uccontainer.exception;

public class TpkgInException extends Exception {
    public TpkgInException(String message) { super(message); }

    public TpkgInException(Throwable cause) { super(cause); }

    public TpkgInException(String message, Exception e) { super(message, e); }
}
