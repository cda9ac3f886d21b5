/*
 * Checked exception, built from a message and optionally a cause, that Spring MVC maps to an HTTP
 * error response.
 */
package ru.ixravik.uc.skzi.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * If this escapes a controller, Spring answers with status 500 and this fixed reason, not with the
 * exception message.
 */
@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR, reason = "Ошибка сохранения файла во временную директорию")
public class SaveMultipartFileToTmpDirException extends Exception {
    public SaveMultipartFileToTmpDirException(String message) {
        super(message);
    }

    public SaveMultipartFileToTmpDirException(String message, Throwable cause) {
        super(message, cause);
    }
}
