/*
 * Turns exceptions thrown by controllers in this package into CustomErrorDto responses. A Feign
 * failure keeps the remote status and records which outbound call failed. JSON or transform
 * errors, access denials and other runtime exceptions each get a fixed status through buildError.
 * Spring picks the most specific matching handler, so a FeignException reaches its own handler
 * rather than the RuntimeException one.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;

import feign.FeignException;

import javax.xml.crypto.dsig.TransformException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.AccessDeniedException;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.CustomErrorDto;

/**
 * Контроллер для отлова ошибок
 */
@ControllerAdvice(basePackageClasses = {DataController.class})
public class ExceptionAdviceController {

    /**
     * Обработчик ошибок feign клиента
     *
     * @param e - исключение, выброшенное feign клиентом
     * @return
     */
    @ExceptionHandler(value = {FeignException.class})
    public ResponseEntity<CustomErrorDto> handleFeignException(
            FeignException e) {

        // Identifies the failed outbound call by Feign client name, interface-and-method config
        // key and resolved request URL.
        String nameFeign = e.request().requestTemplate().feignTarget().name();
        String nameClassAndMethod = e.request().requestTemplate().methodMetadata().configKey();
        String url = e.request().requestTemplate().url();
        // Only when the whole message starts with '[', holds ':' and ends with ']' is the text
        // inside the last bracket pair split on ':'; e.g. "[svc: not found]" gives ["svc", " not
        // found"], any other message a one-element array.
        String[] messageParts = e.getLocalizedMessage().matches("\\[+.*\\:.*\\]") ?
                e.getLocalizedMessage()
                        .substring(
                                e.getLocalizedMessage().lastIndexOf("[") + 1,
                                e.getLocalizedMessage().lastIndexOf("]"))
                        .split(":")
                : new String[]{e.getLocalizedMessage()};

        // appName takes the first part ("svc" above); message is that part alone when nothing was
        // split, otherwise the full original text.
        CustomErrorDto error = CustomErrorDto.builder()
                .appName(messageParts[0])
                .code(e.status())
                .url(url)
                .feignClient(nameFeign)
                .message(messageParts.length <= 1 ? messageParts[0] : e.getLocalizedMessage())
                .classAndMethodName(nameClassAndMethod)
                .build();
        // Нет ответа от сервиса (статус -1)
        if (e.status() == -1) {
            // -1 lies outside the HTTP status range, so 519 is sent instead.
            return ResponseEntity.status(519).body(error);
        }
        // Otherwise the remote status passes through, e.g. a 404 from the called service is
        // answered with 404.
        return ResponseEntity.status(e.status()).body(error);
    }

    @ExceptionHandler(value = {JsonProcessingException.class, TransformException.class})
    public ResponseEntity<CustomErrorDto> handleJsonProcessingException(Exception e) {
        // Parsing or transform failures are answered with 422.
        return buildError(e.getStackTrace(), e.getLocalizedMessage(), HttpStatus.UNPROCESSABLE_ENTITY);
    }

    @ExceptionHandler(value = {RuntimeException.class})
    public ResponseEntity<CustomErrorDto> handleRuntimeException(RuntimeException e) {
        return buildError(e.getStackTrace(), e.getLocalizedMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<CustomErrorDto> handleAccessDeniedException(AccessDeniedException e) {
        return buildError(e.getStackTrace(), e.getLocalizedMessage(), HttpStatus.METHOD_NOT_ALLOWED);
    }

    private ResponseEntity<CustomErrorDto> buildError(StackTraceElement[] stackTrace, String message, HttpStatus status){
        // classAndMethodName joins the simple class name, cut after the last dot, with the method
        // of the first stack frame, e.g. ru.a.Foo.bar gives "Foo bar"; a non-empty stack trace is
        // required.
        CustomErrorDto error = CustomErrorDto.builder()
                .appName("vkord-back")
                .code(status.value())
                .message(message)
                .classAndMethodName(stackTrace[0].getClassName().substring(stackTrace[0].getClassName().lastIndexOf(".") + 1) + " " + stackTrace[0].getMethodName())
                .build();

        return new ResponseEntity<>(error, status);
    }
}
