/*
 * Checked exception for an unreadable input file; if it leaves a Spring MVC handler unhandled, the
 * response is HTTP 400 with reason CANT_READ_INPUT_FILE.
 */
package ru.ixravik.uc.uccontainer.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CANT_READ_INPUT_FILE")
public class CantReadFileException extends Exception {
  public CantReadFileException(String message, Throwable cause) {
    super(message, cause);
  }

  public CantReadFileException(String message) {
    super(message);
  }
}
