/*
 * Checked exception for logger API failures, built from an error text or a cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class LoggerAPIException extends Exception {
    public LoggerAPIException(String error) { super(error); }
    public LoggerAPIException(Throwable cause) { super(cause); }
}
