/*
 * Checked exception for failed Tpkg copying; its constructors accept a message, a cause or both
 * and delegate to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class CopyTpkgException extends Exception {

    public CopyTpkgException(String message) {
        super(message);
    }

    public CopyTpkgException(Throwable cause) {
        super(cause);
    }

    public CopyTpkgException(String message, Throwable cause) {
        super(message, cause);
    }
}
