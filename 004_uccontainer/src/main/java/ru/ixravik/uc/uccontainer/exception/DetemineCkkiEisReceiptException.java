/*
 * Checked exception for failures determining a CkkiEis receipt; the message and optional cause go
 * to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DetemineCkkiEisReceiptException extends Exception {
  public DetemineCkkiEisReceiptException(String message, Throwable cause) {
    super(message, cause);
  }

  public DetemineCkkiEisReceiptException(String message) {
    super(message);
  }
}
