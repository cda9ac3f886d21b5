/*
 * Checked exception for canonicalization failures; the message and optional cause are forwarded to
 * Exception unchanged.
 */
package ru.ixravik.uc.uccontainer.exception;

public class MyCanonicalizationException extends Exception {
  public MyCanonicalizationException(String message, Throwable cause) {
    super(message, cause);
  }

  public MyCanonicalizationException(String message) {
    super(message);
  }

}
