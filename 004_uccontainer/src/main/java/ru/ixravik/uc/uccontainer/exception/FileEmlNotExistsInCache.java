/*
 * Checked exception taking a message with or without a cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class FileEmlNotExistsInCache extends Exception {
    public FileEmlNotExistsInCache(String message, Throwable cause) {
        super(message, cause);
    }

    public FileEmlNotExistsInCache(String message) {
        super(message);
    }
}
