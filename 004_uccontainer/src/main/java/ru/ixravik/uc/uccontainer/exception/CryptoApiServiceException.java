/*
 * Checked exception for crypto API service failures; its constructors take a message, a cause or
 * both and delegate unchanged.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CryptoApiServiceException extends Exception {
  public CryptoApiServiceException(String message) {
    super(message);
  }

    public CryptoApiServiceException(Throwable cause) {
        super(cause);
    }

  public CryptoApiServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
