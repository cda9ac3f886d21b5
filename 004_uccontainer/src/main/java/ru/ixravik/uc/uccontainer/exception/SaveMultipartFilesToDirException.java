/*
 * Checked exception mapped by Spring MVC to HTTP 500 when it escapes a handler.
 */
package ru.ixravik.uc.uccontainer.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Because reason is set, the error response carries this fixed text, not the exception message.
 */
@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR, reason = "Ошибка сохранения файла во временную директорию Дельта")
public class SaveMultipartFilesToDirException extends Exception {
    public SaveMultipartFilesToDirException(String message, Throwable cause) {
        super(message, cause);
    }

    public SaveMultipartFilesToDirException(String message) {super(message);}
}
