/*
 * Checked exception for failures obtaining signers from a plugin; the message and optional cause
 * go to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class GetSignersFromPluginException extends Exception {
  public GetSignersFromPluginException(String message, Throwable cause) {
    super(message, cause);
  }

  public GetSignersFromPluginException(String message) {
    super(message);
  }
}
