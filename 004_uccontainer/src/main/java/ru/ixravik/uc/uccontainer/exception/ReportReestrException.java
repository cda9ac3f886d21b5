/*
 * Checked exception that supplies itself, letting a single prebuilt instance serve
 * Optional.orElseThrow or any other Supplier-taking API.
 */
package ru.ixravik.uc.uccontainer.exception;

import java.util.function.Supplier;

public class ReportReestrException extends Exception implements Supplier<ReportReestrException> {
    public ReportReestrException(String error) {
        super(error);
    }

    public ReportReestrException(Throwable cause) { super(cause); }

    public ReportReestrException(String message, Throwable cause) { super(message, cause); }

    /**
     * No new object is made; repeated calls return this.
     */
    @Override
    public ReportReestrException get() {
        return this;
    }
}
