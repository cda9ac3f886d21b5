/*
 * Checked exception for failures detaching a signature from a Tkvit; its constructors forward a
 * message and an optional cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DetachSignFromTkvitException extends Exception {
  public DetachSignFromTkvitException(String message, Throwable cause) {
    super(message, cause);
  }

  public DetachSignFromTkvitException(String message) {
    super(message);
  }

}
