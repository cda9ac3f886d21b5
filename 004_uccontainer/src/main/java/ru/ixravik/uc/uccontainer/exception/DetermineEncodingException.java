/*
 * Checked exception for failures detecting a text encoding; the message and optional cause go
 * unchanged to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DetermineEncodingException extends Exception {
  public DetermineEncodingException(String message, Throwable cause) {
    super(message, cause);
  }

  public DetermineEncodingException(String message) {
    super(message);
  }

}
