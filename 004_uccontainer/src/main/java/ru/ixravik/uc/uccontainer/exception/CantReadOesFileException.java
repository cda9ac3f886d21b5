/*
 * Checked exception for an OES file that cannot be read; its constructors forward a message and an
 * optional cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CantReadOesFileException extends Exception {
  public CantReadOesFileException(String message, Throwable cause) {
    super(message, cause);
  }

  public CantReadOesFileException(String message) {
    super(message);
  }
}
