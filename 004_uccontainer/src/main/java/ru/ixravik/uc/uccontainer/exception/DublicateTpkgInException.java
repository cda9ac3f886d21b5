/*
 * Checked exception accepting a message, a cause or both, which callers must declare or catch.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DublicateTpkgInException extends Exception{
    public DublicateTpkgInException(String message){
        super(message);
    }

    public DublicateTpkgInException(Throwable cause){
        super(cause);
    }

    public DublicateTpkgInException(String message, Throwable cause){
        super(message, cause);
    }
}
