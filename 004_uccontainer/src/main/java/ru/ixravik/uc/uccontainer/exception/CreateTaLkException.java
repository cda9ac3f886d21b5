/*
 * Checked exception for failures creating a TaLk; its constructors take a message, a cause or
 * both.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CreateTaLkException extends Exception {

  public CreateTaLkException(String message, Throwable cause) {
    super(message, cause);
  }

    public CreateTaLkException(String message) {
        super(message);
    }

    public CreateTaLkException(Throwable cause) {
        super(cause);
    }

    /**
     * An argument typed CreateTaLkNoFileException resolves to this constructor rather than the
     * Throwable one; both simply store the argument as the cause.
     */
    public CreateTaLkException(CreateTaLkNoFileException e) {
      super( e );
    }
}
