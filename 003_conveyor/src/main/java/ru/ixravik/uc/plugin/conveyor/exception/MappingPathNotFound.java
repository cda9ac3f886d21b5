package ru.ixravik.uc.plugin.conveyor.exception;

public class MappingPathNotFound extends RuntimeException {

    /**
     * @see #MappingPathNotFound(String, Throwable)
     */
    public MappingPathNotFound() {
        this(null, null);
    }

    /**
     * @see #MappingPathNotFound(String, Throwable)
     */
    public MappingPathNotFound(final String message) {
        this(message, null);
    }

    /**
     * @see #MappingPathNotFound(String, Throwable)
     */
    public MappingPathNotFound(final Throwable cause) {
        // The cause's message becomes this message; both stay null when no cause is given.
        this(cause != null ? cause.getMessage() : null, cause);
    }

    /**
     * @param message the message describing the exception.
     * @param cause   an optional root exception cause.
     */
    public MappingPathNotFound(final String message, final Throwable cause) {
        // The cause is attached separately; initCause may run once, so a null cause stays unset
        // for later.
        super(message);
        if (cause != null) {
            super.initCause(cause);
        }
    }
}
