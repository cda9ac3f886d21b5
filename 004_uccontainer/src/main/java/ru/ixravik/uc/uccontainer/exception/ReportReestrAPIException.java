/*
 * Checked exception that is also its own Supplier, so a prepared instance can be handed to
 * Optional.orElseThrow.
 */
package ru.ixravik.uc.uccontainer.exception;

import java.util.function.Supplier;

public class ReportReestrAPIException extends Exception implements Supplier<ReportReestrAPIException> {
    public ReportReestrAPIException(String error) {
        super(error);
    }

    public ReportReestrAPIException(Throwable cause) { super(cause); }

    public ReportReestrAPIException(String message, Throwable cause) { super(message, cause); }

    /**
     * Returns the same instance on every call rather than a new one.
     */
    @Override
    public ReportReestrAPIException get() {
        return this;
    }
}
