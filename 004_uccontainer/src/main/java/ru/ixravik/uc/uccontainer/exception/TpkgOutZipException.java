/*
 * Checked exception from a message or a cause; the latter reuses cause.toString() as message.
 */
package ru.ixravik.uc.uccontainer.exception;

public class TpkgOutZipException extends Exception {
    public TpkgOutZipException(String message) { super(message); }

    public TpkgOutZipException(Throwable cause) { super(cause); }
}
