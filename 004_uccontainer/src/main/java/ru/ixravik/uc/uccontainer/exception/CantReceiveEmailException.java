/*
 * Checked exception for failures receiving email; the message and optional cause go unchanged to
 * Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CantReceiveEmailException extends Exception {
  public CantReceiveEmailException(String message, Throwable cause) {
    super(message, cause);
  }

  public CantReceiveEmailException(String message) {
    super(message);
  }
}
