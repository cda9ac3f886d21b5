/*
 * Checked exception; pairing a message with a cause requires the cause to be an Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class UnzipException extends Exception {
    public UnzipException(String message) { super(message); }

    public UnzipException(Throwable cause) { super(cause); }

    public UnzipException(String message, Exception e) { super(message, e); }
}
