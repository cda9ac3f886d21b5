/*
 * Checked exception for mailbox credential problems; the message and optional cause pass to
 * Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class MailboxCredentialsException extends Exception {
  public MailboxCredentialsException(String message, Throwable cause) {
    super(message, cause);
  }

  public MailboxCredentialsException(String message) {
    super(message);
  }
}
