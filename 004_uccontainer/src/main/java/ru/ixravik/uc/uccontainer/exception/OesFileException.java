/*
 * Checked OES file exception; the message-only constructor adds a fixed Russian prefix with no
 * space, so "bad header" becomes "Ошибка файла ОЭС:bad header", while the cause constructor keeps
 * the message as given.
 */
package ru.ixravik.uc.uccontainer.exception;

public class OesFileException extends Exception {

  public OesFileException(String message, Throwable cause) {
    super(message, cause);
  }

  public OesFileException(String message) {
    super("Ошибка файла ОЭС:"+message);
  }

}
