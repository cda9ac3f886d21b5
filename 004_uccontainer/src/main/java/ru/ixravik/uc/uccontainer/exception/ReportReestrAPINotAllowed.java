/*
 * Checked exception that Spring MVC turns into an HTTP 405 response when it escapes a handler;
 * being its own Supplier, it can be passed to Optional.orElseThrow.
 */
package ru.ixravik.uc.uccontainer.exception;

import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
public class ReportReestrAPINotAllowed extends Exception implements Supplier<ReportReestrAPINotAllowed> {
    public ReportReestrAPINotAllowed(String error) {
        super(error);
    }

    public ReportReestrAPINotAllowed(Throwable cause) { super(cause); }

    public ReportReestrAPINotAllowed(String message, Throwable cause) { super(message, cause); }

    /**
     * Always hands back this same instance.
     */
    @Override
    public ReportReestrAPINotAllowed get() {
        return this;
    }
}
