/*
 * Checked exception for CSV export failures, built from a message or from a wrapped cause.
 */
package ru.ixravik.uc.uccontainer.exception;

/**
 * Вызывает проблемы конвертации файла
 */
public class ExportToCsvException extends Exception {
    public ExportToCsvException(String message) {
        super(message);
    }

    public ExportToCsvException(Throwable cause) {
        super(cause);
    }
}
