/*
 * Checked exception for report file retrieval failures; its constructors take nothing, a message,
 * a cause, or a message with a cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class GetReportFileException extends Exception {
  public GetReportFileException() {
    super();
  }

  public GetReportFileException(String message) {
    super(message);
  }

  public GetReportFileException(String message, Throwable cause) {
    super(message, cause);
  }

  public GetReportFileException(Throwable cause) {
    super(cause);
  }
}
