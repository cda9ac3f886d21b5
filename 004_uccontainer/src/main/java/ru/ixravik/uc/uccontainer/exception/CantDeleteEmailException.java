/*
 * Checked exception for a failed email deletion; its constructors forward a message and an
 * optional cause to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CantDeleteEmailException extends Exception {
  public CantDeleteEmailException(String message, Throwable cause) {
    super(message, cause);
  }

  public CantDeleteEmailException(String message) {
    super(message);
  }
}
