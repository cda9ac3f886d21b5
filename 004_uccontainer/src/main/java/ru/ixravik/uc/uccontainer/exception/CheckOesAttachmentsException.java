/*
 * Checked exception for failed OES attachment checks; its constructors forward a message and an
 * optional cause to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CheckOesAttachmentsException extends Exception {
  public CheckOesAttachmentsException(String message, Throwable cause) {
    super(message, cause);
  }

  public CheckOesAttachmentsException(String message) {
    super(message);
  }
}
