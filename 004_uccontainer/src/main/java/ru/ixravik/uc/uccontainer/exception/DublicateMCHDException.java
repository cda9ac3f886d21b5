/*
 * Checked exception for a duplicate MCHD; its constructors accept a message, a cause or both and
 * delegate unchanged.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DublicateMCHDException extends Exception {
  public DublicateMCHDException(String message) {
    super(message);
  }

  public DublicateMCHDException(Throwable cause) {
    super(cause);
  }

  public DublicateMCHDException(String message, Throwable cause) {
    super(message, cause);
  }
}
