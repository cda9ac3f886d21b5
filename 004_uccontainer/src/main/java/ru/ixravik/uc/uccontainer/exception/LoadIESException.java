/*
 * Checked exception for IES loading failures; the message and optional cause pass to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class LoadIESException extends Exception {
    public LoadIESException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoadIESException(String message) {
        super(message);
    }
}
