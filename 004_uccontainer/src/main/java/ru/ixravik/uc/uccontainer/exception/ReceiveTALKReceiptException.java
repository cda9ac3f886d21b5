/*
 * Checked exception built from a message, a cause, or both; the cause-only form uses the cause's
 * toString as message.
 */
package ru.ixravik.uc.uccontainer.exception;

public class ReceiveTALKReceiptException extends Exception {

    public ReceiveTALKReceiptException(String message) {
        super(message);
    }

    public ReceiveTALKReceiptException(Throwable cause) {
        super(cause);
    }

    public ReceiveTALKReceiptException(String message, Throwable cause) {
        super(message, cause);
    }
}
