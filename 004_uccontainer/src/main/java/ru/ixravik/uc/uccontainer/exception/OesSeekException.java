/*
 * Checked error type extending Throwable directly, so catch (Exception e) blocks do not catch it.
 */
package ru.ixravik.uc.uccontainer.exception;

public class OesSeekException extends Throwable {
    public OesSeekException(String msg) {
        super(msg);
    }
    public OesSeekException(String msg, Throwable e) {
        super(msg, e);
    }
}
