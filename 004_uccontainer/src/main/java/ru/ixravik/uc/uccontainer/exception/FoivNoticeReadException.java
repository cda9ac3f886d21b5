/*
 * Checked exception for failures reading a FOIV notice; the message and optional cause pass to
 * Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class FoivNoticeReadException extends Exception {
  public FoivNoticeReadException(String message, Throwable cause) {

    super(message, cause);
  }

  public FoivNoticeReadException(String message) {
    super(message);
  }
}
