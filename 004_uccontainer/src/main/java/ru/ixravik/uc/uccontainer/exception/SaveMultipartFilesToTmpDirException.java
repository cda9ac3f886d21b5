/*
 * Checked exception that Spring MVC reports as HTTP 500 when a handler throws it.
 */
package ru.ixravik.uc.uccontainer.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The response shows this fixed reason text; the message passed to the constructor is not sent as
 * the reason.
 */
@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR, reason = "Ошибка сохранения файла во временную директорию Дельта")
public class SaveMultipartFilesToTmpDirException extends Exception {
    public SaveMultipartFilesToTmpDirException(String message, Throwable cause) {
        super(message, cause);
    }

    public SaveMultipartFilesToTmpDirException(String message) {super(message);}
}
