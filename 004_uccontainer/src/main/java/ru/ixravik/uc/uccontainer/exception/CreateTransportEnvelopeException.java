/*
 * Checked exception for failures building a transport envelope; the message and optional cause
 * pass straight to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CreateTransportEnvelopeException extends Exception {
  public CreateTransportEnvelopeException(String message, Throwable cause) {
    super(message, cause);
  }

  public CreateTransportEnvelopeException(String message) {
    super(message);
  }
}
