/*
 * Checked exception carrying a message, optionally with the underlying cause kept for its stack
 * trace.
 */
package ru.ixravik.uc.uccontainer.exception;

public class PluginSkziRequestException extends Exception {

    public PluginSkziRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginSkziRequestException(String message) {
        super(message);
    }
}
