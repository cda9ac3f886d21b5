/*
 * Checked exception for failures while saving or moving a file in the storage; callers must catch
 * or declare it.
 */
package ru.ixravik.uc.uccontainer.exception;

/**
 * Ошибка сохранения или перемещения файла в хранилище.
 */
public class FileStorageException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileStorageException(String message) {
        super(message);
    }

    public FileStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
