/*
 * Checked error type extending Throwable directly, so catch (Exception e) misses it.
 */
package ru.ixravik.uc.uccontainer.exception;

public class ReadIESException extends Throwable {
    public ReadIESException(String msg) {
        super(msg);
    }

    public ReadIESException(String msg, Throwable e) {
        super(msg, e);
    }
}
