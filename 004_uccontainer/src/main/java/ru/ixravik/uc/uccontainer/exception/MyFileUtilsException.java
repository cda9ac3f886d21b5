/*
 * Checked exception for file utility failures; its constructors take a message, a cause or both.
 */
package ru.ixravik.uc.uccontainer.exception;

public class MyFileUtilsException extends Exception {
  public MyFileUtilsException(String message) {
    super(message);
  }

  public MyFileUtilsException(Throwable cause) {
    super(cause);
  }

  public MyFileUtilsException(String message, Throwable cause) {
    super(message, cause);
  }
}
