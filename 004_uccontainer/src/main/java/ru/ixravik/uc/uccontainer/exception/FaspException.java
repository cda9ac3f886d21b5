/*
 * Checked exception with printf-style messages; zero varargs keep the text verbatim, so ("code
 * %s") stays literal while ("code %s", "7") gives "code 7".
 */
package ru.ixravik.uc.uccontainer.exception;

public class FaspException extends Exception {
    private static final long serialVersionUID = 1L;

    public FaspException( String format, Object... args ) {
        super( args.length==0 ? format : String.format( format, args ) );
    }

    /**
     * Joins the text and e's message as "text : message" and keeps no cause.
     */
    public FaspException(String text, Exception e ) {
        super( text + " : " + e.getMessage() );
    }

    public FaspException(Exception e ) {
        super( e );
    }

}
