/*
 * Checked exception for Tpkg archiving failures; its constructors forward a message, a cause or
 * both to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class ArchiveTpkgException extends Exception {
  public ArchiveTpkgException(String message) {
    super(message);
  }

  public ArchiveTpkgException(Throwable cause) {
    super(cause);
  }

  public ArchiveTpkgException(String message, Throwable cause) {
    super(message, cause);
  }
}
