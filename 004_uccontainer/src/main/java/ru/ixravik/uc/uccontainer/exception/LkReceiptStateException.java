package ru.ixravik.uc.uccontainer.exception;

// Error in the state of a receipt
public class LkReceiptStateException extends Throwable {
    /**
     * Extends Throwable, so catch (Exception) blocks let it pass through.
     */
    public LkReceiptStateException(String msg) {
        super(msg);
    }

    public LkReceiptStateException(String msg, Throwable e) {
        super(msg, e);
    }
}
