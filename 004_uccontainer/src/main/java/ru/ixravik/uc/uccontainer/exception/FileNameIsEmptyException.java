/*
 * Message-less checked exception with only the implicit no-argument constructor; if it leaves a
 * Spring MVC handler unhandled, the response is HTTP 400 with reason EMPTY_FILE_NAME.
 */
package ru.ixravik.uc.uccontainer.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "EMPTY_FILE_NAME")
public class FileNameIsEmptyException extends Exception {

}
