/*
 * Checked exception for failures extracting an IES signature from a Tk; the message and optional
 * cause go to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class GetIesSignFromTkException extends Exception {
  public GetIesSignFromTkException(String message, Throwable cause) {
    super(message, cause);
  }

  public GetIesSignFromTkException(String message) {
    super(message);
  }
}
