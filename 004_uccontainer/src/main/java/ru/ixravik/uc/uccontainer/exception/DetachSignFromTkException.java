/*
 * Checked exception for failures detaching a signature from a Tk; the message and optional cause
 * pass to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DetachSignFromTkException extends Exception {
  public DetachSignFromTkException(String message, Throwable cause) {
    super(message, cause);
  }

  public DetachSignFromTkException(String message) {
    super(message);
  }
}
