/*
 * Checked exception for failures downloading LK receipts; its constructors accept a message, a
 * cause or both.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DownloadLKReceiptsException extends Exception {
  public DownloadLKReceiptsException(String message) {
    super(message);
  }

  public DownloadLKReceiptsException(Throwable cause) {
    super(cause);
  }

  public DownloadLKReceiptsException(String message, Throwable cause) {
    super(message, cause);
  }
}
