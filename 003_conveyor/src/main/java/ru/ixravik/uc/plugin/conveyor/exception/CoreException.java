/*
 * ResponseStatusException carrying an HTTP status and reason text, produced here for failed remote
 * Feign calls.
 */
package ru.ixravik.uc.plugin.conveyor.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class CoreException extends ResponseStatusException {
    public CoreException(HttpStatus status, String reason) {
        super(status, reason);
    }
}
