/*
 * Checked exception for failed Tpkg deletion, the Out counterpart of DeleteTpkgInException; its
 * constructors delegate the message and cause to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DeleteTpkgOutException extends Exception {
  public DeleteTpkgOutException(String message) {
    super(message);
  }

  public DeleteTpkgOutException(Throwable cause) {
    super(cause);
  }

  public DeleteTpkgOutException(String message, Throwable cause) {
    super(message, cause);
  }
}
