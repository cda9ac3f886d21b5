/*
 * Checked crypto exception; with no varargs the text is kept verbatim, otherwise String.format
 * runs, so ("slot %d", 3) gives "slot 3".
 */
package ru.ixravik.uc.uccontainer.exception;

public class CryptoCPException extends Exception {
  private static final long serialVersionUID = 1L;

  public CryptoCPException(String format, Object... args) {
    super( args.length==0 ? format : String.format( format, args ) );
  }

  /**
   * Produces "text : cause message" and does not record e as the cause.
   */
  public CryptoCPException(String text, Exception e) {
    super( text + " : " + e.getMessage() );
  }

  public CryptoCPException(Exception e) {
    super( e );
  }

}
