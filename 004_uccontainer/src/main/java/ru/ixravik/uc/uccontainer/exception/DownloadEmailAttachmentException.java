/*
 * Checked exception built from a message, a cause or both; the cause-only form takes its message
 * from the cause.
 */
package ru.ixravik.uc.uccontainer.exception;

public class DownloadEmailAttachmentException extends Exception {
    public DownloadEmailAttachmentException(String message, Throwable cause) {
        super(message, cause);
    }

    public DownloadEmailAttachmentException(String message) {
        super(message);
    }

    public DownloadEmailAttachmentException(Throwable cause) {
        super(cause);
    }
}
