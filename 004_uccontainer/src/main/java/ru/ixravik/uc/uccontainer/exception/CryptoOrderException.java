/*
 * Checked exception for crypto order failures; its constructors forward a message, a cause or both
 * to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CryptoOrderException extends Exception {
  public CryptoOrderException(String message) {
    super(message);
  }

  public CryptoOrderException(Throwable cause) {
    super(cause);
  }

  public CryptoOrderException(String message, Throwable cause) {
    super(message, cause);
  }
}
