package ru.ixravik.uc.skzi.exceptions;

/**
 * Возникает, когда профиль (файл GDBM) не найден по переданному на сервис пути
 */
public class SignaturaProfileNotFoundException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; message only, no cause.
     */
    public SignaturaProfileNotFoundException(String message) {
        super(message);
    }
}
