/*
 * Checked exception for failures adding an MCHD; each constructor hands its message, its cause or
 * both unchanged to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class AddMCHDException extends Exception {
  public AddMCHDException(String message) {
    super(message);
  }

  public AddMCHDException(Throwable cause) {
    super(cause);
  }

  public AddMCHDException(String message, Throwable cause) {
    super(message, cause);
  }
}
