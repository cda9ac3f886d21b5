/*
 * Checked exception for report archiving failures; its three constructors pass a message, a cause
 * or both straight to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class ArchiveReportException extends Exception {
  public ArchiveReportException(String message) {
    super(message);
  }

  public ArchiveReportException(Throwable cause) {
    super(cause);
  }

  public ArchiveReportException(String message, Throwable cause) {
    super(message, cause);
  }
}
