/*
 * Checked exception with separate message-only and cause-only constructors, none combining them.
 */
package ru.ixravik.uc.uccontainer.exception;

public class TpkgOutInsertException extends Exception{
    public TpkgOutInsertException(String message) { super(message); }

    public TpkgOutInsertException(Throwable cause) { super(cause); }
}
