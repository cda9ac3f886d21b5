/*
 * Checked exception; a cause-only instance gets cause.toString() as its message.
 */
package ru.ixravik.uc.uccontainer.exception;

public class TpkgOutFatalZipException extends Exception {
    public TpkgOutFatalZipException(String message) { super(message); }

    public TpkgOutFatalZipException(Throwable cause) { super(cause); }
}
