/*
 * Checked exception; the no-argument form supplies a fixed default message, others take a message,
 * a cause, or both.
 */
package ru.ixravik.uc.uccontainer.exception;

public class ShellUpdateException extends Exception {
    public ShellUpdateException(){
        super("Ошибка при обновлении оболочки");
    }

    public ShellUpdateException(String message, Throwable cause) {
        super(message, cause);
    }

    public ShellUpdateException (String message) {
        super(message);
    }

    public ShellUpdateException (Exception e){
        super(e);
    }
}
