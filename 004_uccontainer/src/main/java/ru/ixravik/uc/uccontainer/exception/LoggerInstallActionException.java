/*
 * Checked exception for logger install action failures, built from an error text or a cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class LoggerInstallActionException extends  Exception {
    public LoggerInstallActionException(String error) { super(error); }
    public LoggerInstallActionException(Throwable cause) { super(cause); }
}
