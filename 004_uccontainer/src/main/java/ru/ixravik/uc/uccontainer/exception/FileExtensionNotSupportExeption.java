/*
 * Checked exception for an unsupported file extension; the message and optional cause go to
 * Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class FileExtensionNotSupportExeption extends Exception {
  public FileExtensionNotSupportExeption(String message) {
    super(message);
  }

  public FileExtensionNotSupportExeption(String message, Throwable cause) {
    super(message, cause);
  }
}
