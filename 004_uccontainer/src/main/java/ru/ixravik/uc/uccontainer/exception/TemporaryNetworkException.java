package ru.ixravik.uc.uccontainer.exception;

/**
 * Временная сетевая ошибка, после которой операцию можно повторить.
 */
public class TemporaryNetworkException extends Exception {
    private static final long serialVersionUID = 1L;

    public TemporaryNetworkException(String message) {
        super(message);
    }

    public TemporaryNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
