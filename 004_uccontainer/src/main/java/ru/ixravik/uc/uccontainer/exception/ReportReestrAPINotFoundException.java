/*
 * Checked exception that Spring MVC answers with HTTP 404 when a handler lets it escape; its get
 * returns itself so Optional.orElseThrow can take it.
 */
package ru.ixravik.uc.uccontainer.exception;

import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class ReportReestrAPINotFoundException extends Exception implements Supplier<ReportReestrAPINotFoundException> {
    public ReportReestrAPINotFoundException(String error) {
        super(error);
    }

    public ReportReestrAPINotFoundException(Throwable cause) { super(cause); }

    @Override
    public ReportReestrAPINotFoundException get() {
        return this;
    }
}
