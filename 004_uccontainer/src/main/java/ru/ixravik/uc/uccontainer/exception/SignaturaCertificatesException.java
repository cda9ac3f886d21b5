/*
 * Checked exception whose no-argument constructor uses a fixed default message; the other forms
 * wrap a given message, cause, or both.
 */
package ru.ixravik.uc.uccontainer.exception;

public class SignaturaCertificatesException extends Exception {
    public SignaturaCertificatesException() {
        super("Ошибка при получении сертификатов СКАД Сигнатура.");
    }

    public SignaturaCertificatesException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignaturaCertificatesException(String message) {
        super(message);
    }

    public SignaturaCertificatesException(Exception e){super(e);}
}
