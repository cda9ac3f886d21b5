/*
 * Checked exception for an OES file whose structure check fails; the message and optional cause go
 * to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CheckOesFileStructureException extends Exception {
  public CheckOesFileStructureException(String message, Throwable cause) {
    super(message, cause);
  }

  public CheckOesFileStructureException(String message) {
    super(message);
  }

}
