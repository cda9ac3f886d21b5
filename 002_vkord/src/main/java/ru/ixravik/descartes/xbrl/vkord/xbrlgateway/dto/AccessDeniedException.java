/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException(String message) {
        super(message);
    }
}
