/*
 * Checked exception for unacceptable certificate content, carrying only a message and no cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CertificateContentException extends Exception {
  public CertificateContentException(String message) {
    super(message);
  }
}
