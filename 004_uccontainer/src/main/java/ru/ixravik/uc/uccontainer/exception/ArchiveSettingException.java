/*
 * Checked exception for archive setting errors; the message, cause and message-plus-cause
 * constructors delegate directly to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class ArchiveSettingException extends Exception {
  public ArchiveSettingException(String message) {
    super(message);
  }

  public ArchiveSettingException(Throwable cause) {
    super(cause);
  }

  public ArchiveSettingException(String message, Throwable cause) {
    super(message, cause);
  }
}
