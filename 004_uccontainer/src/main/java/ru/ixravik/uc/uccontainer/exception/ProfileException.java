/*
 * Checked exception for errors in user profile settings; passing the cause keeps the originating
 * exception in the chain.
 */
package ru.ixravik.uc.uccontainer.exception;

/**
 * Ошибка настроек профиля пользователя.
 */
public class ProfileException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProfileException(String message) {
        super(message);
    }

    public ProfileException(String message, Throwable cause) {
        super(message, cause);
    }
}
