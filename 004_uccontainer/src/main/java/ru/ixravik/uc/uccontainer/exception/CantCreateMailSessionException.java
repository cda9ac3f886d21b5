/*
 * Checked exception raised when a mail session cannot be created; both constructors pass their
 * arguments straight to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CantCreateMailSessionException extends Exception {
  public CantCreateMailSessionException(String message, Throwable cause) {
    super(message, cause);
  }

  public CantCreateMailSessionException(String message) {
    super(message);
  }
}
