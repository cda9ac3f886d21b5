/*
 * Checked exception holding a message, with an optional root cause.
 */
package ru.ixravik.uc.skzi.exeptions;

public class SaveMultipartFileToTmpDirException extends Exception {
    public SaveMultipartFileToTmpDirException(String message) {
        super(message);
    }

    /**
     * Pass the underlying failure here so its stack trace stays attached.
     */
    public SaveMultipartFileToTmpDirException(String message, Throwable rootCause) {
        super(message, rootCause);
    }
}
