/*
 * IES validation error that extends Throwable directly, so a catch of Exception does not intercept
 * it; its constructors carry a message and an optional cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class IESValidateException extends Throwable {
    public IESValidateException(String msg) {
        super(msg);
    }

    public IESValidateException(String msg, Throwable e) {
        super(msg, e);
    }
}
