/*
 * Checked exception for failed Tpkg deletion, the In counterpart of DeleteTpkgOutException; its
 * constructors delegate the message and cause to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DeleteTpkgInException extends Exception {
  public DeleteTpkgInException(String message) {
    super(message);
  }

  public DeleteTpkgInException(Throwable cause) {
    super(cause);
  }

  public DeleteTpkgInException(String message, Throwable cause) {
    super(message, cause);
  }
}
