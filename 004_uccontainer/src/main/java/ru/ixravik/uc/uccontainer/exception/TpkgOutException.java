/*
 * Checked exception taking either a message or a cause alone.
 */
package ru.ixravik.uc.uccontainer.exception;

public class TpkgOutException extends Exception{
    public TpkgOutException(String message) { super(message); }

    public TpkgOutException(Throwable cause) { super(cause); }
}
