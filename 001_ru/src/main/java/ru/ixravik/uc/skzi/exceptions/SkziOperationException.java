/*
 * Unchecked exception that pairs a message with an SkziErrorType, so handlers can branch on the
 * category without parsing text.
 */
package ru.ixravik.uc.skzi.exceptions;

import ru.ixravik.uc.skzi.model.SkziErrorType;

public class SkziOperationException extends RuntimeException {


    /**
     * Set once by the only constructor; it is null if the caller passes null.
     */
    private final SkziErrorType errorType;


    public SkziOperationException(SkziErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public SkziErrorType getErrorType() {
        return errorType;
    }
}
