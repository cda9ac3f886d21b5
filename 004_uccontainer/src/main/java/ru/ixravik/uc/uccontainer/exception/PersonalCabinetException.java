/*
 * Checked exception whose message is formatted from a pattern, joined with a cause's message, or
 * taken as given.
 */
package ru.ixravik.uc.uccontainer.exception;

public class PersonalCabinetException extends Exception {
    private static final long serialVersionUID = 1L;

    public PersonalCabinetException(String format, Object... args) {
        super(String.format(format, args));
    }

    /**
     * Label "Load" and cause message "timeout" give "Load : timeout"; a null cause message keeps
     * just the label.
     */
    public PersonalCabinetException(String text, Exception e) {
        super((e.getMessage() == null) ? text : text + " : " +e.getMessage(), e);
    }

    public PersonalCabinetException(Throwable e) {
        super(e);
    }

    public PersonalCabinetException(String message) {
        super(message);
    }
}
