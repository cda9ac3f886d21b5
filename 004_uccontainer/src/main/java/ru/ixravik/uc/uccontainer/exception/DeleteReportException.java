/*
 * Checked exception for failed report deletion; a message, a cause or both are forwarded to
 * Exception unchanged.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DeleteReportException extends Exception {
  public DeleteReportException(String message) {
    super(message);
  }

  public DeleteReportException(Throwable cause) {
    super(cause);
  }

  public DeleteReportException(String message, Throwable cause) {
    super(message, cause);
  }
}
