/*
 * Checked exception for a failed file encryption, built from either a message or a cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class EncryptFileException extends Exception {
  public EncryptFileException(String message) {
    super(message);
  }

  public EncryptFileException(Throwable cause) {
    super(cause);
  }
}
