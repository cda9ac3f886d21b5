package ru.ixravik.uc.uccontainer.exception;

/**
 * Ошибка нормализации (приведения к единому виду) файла xml.
 */
public class NormalizationException extends Exception {
    private static final long serialVersionUID = 1L;

    public NormalizationException(String message) {
        super(message);
    }

    public NormalizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
