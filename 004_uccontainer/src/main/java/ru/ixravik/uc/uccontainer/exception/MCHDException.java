/*
 * Checked MCHD exception; its constructors take a message, a cause or both and delegate to
 * Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class MCHDException extends Exception {
  public MCHDException(String message) {
    super(message);
  }

  public MCHDException(Throwable cause) {
    super(cause);
  }

  public MCHDException(String message, Throwable cause) {
    super(message, cause);
  }
}
