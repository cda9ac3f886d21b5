/*
 * Checked exception carrying a message, with or without the cause that triggered it.
 */
package ru.ixravik.uc.uccontainer.exception;

public class SendingToDirectoryException extends Exception{
    public SendingToDirectoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public SendingToDirectoryException(String message) {
        super(message);
    }

}
