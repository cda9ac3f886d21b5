/*
 * Converts FileEmlNotExistsInCache from the controllers into HTTP 200 with resultCode 1 and a
 * fixed session-expired message, discarding the exception's own text.
 */
package ru.ixravik.uc.uccontainer.controller.email;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

import ru.ixravik.uc.uccontainer.exception.FileEmlNotExistsInCache;
import ru.ixravik.uc.uccontainer.model.dto.Result;

@ControllerAdvice
public class GlobalExceptionHandler {


        @ExceptionHandler(FileEmlNotExistsInCache.class)
        public ResponseEntity<Result> handleFileEmlNotExists(FileEmlNotExistsInCache ex) {


            Result result = new Result();
            result.setResultCode(1);
            result.setMessage("Время сессии для создания письма истекло");

            // Status stays 200, so clients must read resultCode to detect this failure.
            return ResponseEntity.status(HttpStatus.OK).body(result);
        }


}
