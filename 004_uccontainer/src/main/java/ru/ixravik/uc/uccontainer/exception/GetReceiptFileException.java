/*
 * Checked exception for receipt retrieval failures; it can be created empty, with a message, or
 * with a message and a cause.
 */
package ru.ixravik.uc.uccontainer.exception;

/**
 * Ошибка получения квитанции
 */
public class GetReceiptFileException extends Exception {
  public GetReceiptFileException() {
    super();
  }

  public GetReceiptFileException(String message) {
    super(message);
  }

  public GetReceiptFileException(String message, Throwable cause) {
    super(message, cause);
  }
}
