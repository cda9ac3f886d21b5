/*
 * Checked exception for an organization that is not unique; the message and optional cause go to
 * Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class NotUniqOrganizationException extends Exception {
    public NotUniqOrganizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotUniqOrganizationException(String message) {
        super(message);
    }
}
