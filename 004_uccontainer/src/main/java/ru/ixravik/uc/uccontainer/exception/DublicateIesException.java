/*
 * Checked exception for a duplicate IES, carrying only a message.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DublicateIesException extends Exception{
    public DublicateIesException(String message) {
        super(message);
    }
}
