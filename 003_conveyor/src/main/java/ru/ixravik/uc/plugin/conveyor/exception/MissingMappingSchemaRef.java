package ru.ixravik.uc.plugin.conveyor.exception;

public class MissingMappingSchemaRef extends RuntimeException {

    /**
     * @see #MissingMappingSchemaRef(String, Throwable)
     */
    public MissingMappingSchemaRef() {
        this(null, null);
    }

    /**
     * @see #MissingMappingSchemaRef(String, Throwable)
     */
    public MissingMappingSchemaRef(final String message) {
        this(message, null);
    }

    /**
     * @see #MissingMappingSchemaRef(String, Throwable)
     */
    public MissingMappingSchemaRef(final Throwable cause) {
        // Reuses the cause's message when present; a null cause gives a null message.
        this(cause != null ? cause.getMessage() : null, cause);
    }

    /**
     * @param message the message describing the exception.
     * @param cause   an optional root exception cause.
     */
    public MissingMappingSchemaRef(final String message, final Throwable cause) {
        // Passing only the message keeps the cause uninitialised, so initCause below may still be
        // called once.
        super(message);
        if (cause != null) {
            super.initCause(cause);
        }
    }
}
