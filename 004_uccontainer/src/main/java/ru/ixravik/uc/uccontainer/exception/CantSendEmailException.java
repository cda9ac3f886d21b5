/*
 * Checked exception for failures sending email; the message and optional cause go unchanged to
 * Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CantSendEmailException extends Exception {
  public CantSendEmailException(String message, Throwable cause) {
    super(message, cause);
  }

  public CantSendEmailException(String message) {
    super(message);
  }
}
