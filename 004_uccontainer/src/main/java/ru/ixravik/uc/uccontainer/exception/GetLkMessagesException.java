/*
 * Checked exception for LK message retrieval; a lone string is used verbatim, a string plus one
 * Throwable records a cause, and other extra arguments go through String.format.
 */
package ru.ixravik.uc.uccontainer.exception;

public class GetLkMessagesException extends Exception {

  public GetLkMessagesException(String message) {
    super(message);
  }

  public GetLkMessagesException(String message, Throwable cause) {
    super(message, cause);
  }

  public GetLkMessagesException(String format, Object... args) {
    super( String.format( format, args ) );
  }
}
