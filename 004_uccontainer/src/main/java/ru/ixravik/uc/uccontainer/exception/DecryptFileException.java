/*
 * Checked exception for a failed file decryption, built from either a message or a cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DecryptFileException extends Exception {
  public DecryptFileException(String message) {
    super(message);
  }

  public DecryptFileException(Throwable cause) {
    super(cause);
  }
}
