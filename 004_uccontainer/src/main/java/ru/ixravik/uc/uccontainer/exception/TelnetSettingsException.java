/*
 * Checked exception taking a message, a cause, or both; a lone cause sets the message to its
 * toString.
 */
package ru.ixravik.uc.uccontainer.exception;

public class TelnetSettingsException extends Exception {
    public TelnetSettingsException(String message) {
        super(message);
    }

    public TelnetSettingsException(Throwable cause) {
        super(cause);
    }

    public TelnetSettingsException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
