/*
 * Checked authentication exception whose message comes from a printf-style template, from a text
 * joined to another exception's message, or from a wrapped cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class AuthenticationException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * With no extra arguments the text is kept as is, so a literal "%" is never formatted; ("user
   * %s", "x") gives "user x".
   */
  public AuthenticationException(String format, Object... args) {
    super( args.length==0 ? format : String.format( format, args ) );
  }

  /**
   * Builds "text : cause message" and records no cause; for an Exception argument this non-varargs
   * overload is chosen over the varargs one.
   */
  public AuthenticationException(String text, Exception e) {
    super( text + " : " + e.getMessage() );
  }

  public AuthenticationException(Exception e) {
    super( e );
  }

}
