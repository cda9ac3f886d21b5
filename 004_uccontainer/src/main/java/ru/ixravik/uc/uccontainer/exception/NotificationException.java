/*
 * Checked exception raised when a notification cannot be prepared; the cause-taking constructor
 * chains the original failure.
 */
package ru.ixravik.uc.uccontainer.exception;

/**
 * Ошибка подготовки уведомления.
 */
public class NotificationException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }

    public NotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
