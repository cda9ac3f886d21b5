/*
 * Checked exception from either a message or a cause; no constructor takes both.
 */
package ru.ixravik.uc.uccontainer.exception;

public class TpkgOutAccesRightException extends Exception {
    public TpkgOutAccesRightException(String message) { super(message); }

    public TpkgOutAccesRightException(Throwable cause) { super(cause); }
}
