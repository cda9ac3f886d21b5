package ru.ixravik.uc.skzi.exceptions;

/**
 * Возникает во время неудавшайся попытка криптообработки файла
 */
public class CryptoProcessingException extends RuntimeException{
    /**
     * Unchecked, so it passes through methods without a throws clause.
     */
    public CryptoProcessingException(String message) {
        super(message);
    }

    public CryptoProcessingException(String message, Throwable e) {
        super(message, e);
    }

}
