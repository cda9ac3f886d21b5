/*
 * Checked exception for TALK encryption failures; a message, a cause or both are passed straight
 * to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class EcnryptTALKException extends Exception {
  public EcnryptTALKException(String message) {
    super(message);
  }

  public EcnryptTALKException(Throwable cause) {
    super(cause);
  }

  public EcnryptTALKException(String message, Throwable cause) {
    super(message, cause);
  }
}
