package ru.ixravik.uc.uccontainer.exception;

// Error copying a receipt file to the store
public class LkReceiptCopyFileToStoreException extends Throwable {
    /**
     * Extends Throwable, so catch (Exception) blocks let it pass through.
     */
    public LkReceiptCopyFileToStoreException(String msg) {
        super(msg);
    }

    public LkReceiptCopyFileToStoreException(String msg, Throwable e) {
        super(msg, e);
    }
}
