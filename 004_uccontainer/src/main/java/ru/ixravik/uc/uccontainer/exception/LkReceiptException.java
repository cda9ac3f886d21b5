/*
 * LK receipt error that extends Throwable directly, so catch (Exception e) does not intercept it;
 * it carries a message and an optional cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class LkReceiptException extends Throwable {
    public LkReceiptException(String msg) {
        super(msg);
    }

    public LkReceiptException(String msg, Throwable e) {
        super(msg, e);
    }
}
