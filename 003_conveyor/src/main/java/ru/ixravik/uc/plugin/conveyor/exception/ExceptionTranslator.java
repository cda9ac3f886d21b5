/*
 * Spring advice that turns exceptions leaving controllers into HTTP 400 responses with an ErrorDTO
 * body. Each of the two library converter exceptions and any ResponseStatusException gets a fixed
 * error title, with the exception message as description. This includes CoreException from the
 * Feign decoder. All three handlers build the DTO through one shared helper.
 */
package ru.ixravik.uc.plugin.conveyor.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ResponseStatusException;

import ru.ixravik.xbrl.lib.exception.XbrlXmlConverterException;
import ru.ixravik.xbrl.lib.exception.XmlXbrlConverterException;

@RestControllerAdvice
public class ExceptionTranslator {
    @ExceptionHandler(XbrlXmlConverterException.class)
    public ResponseEntity<ErrorDTO> handleXbrlXmlException(XbrlXmlConverterException e){
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(MediaType.APPLICATION_JSON)
                .body(proceedFieldsErrors(e,"XBRL to XML convertation error", e.getMessage()));
    }
    @ExceptionHandler(XmlXbrlConverterException.class)
    public ResponseEntity<ErrorDTO> handleXmlXbrlException(XmlXbrlConverterException e){
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(MediaType.APPLICATION_JSON)
                .body(proceedFieldsErrors(e,"XML to XBRL convertation error", e.getMessage()));
    }
    /**
     * Spring takes the handled type from the parameter. The exception's own status is dropped in
     * favour of 400, and no content type is set here.
     */
    @ExceptionHandler
    public ResponseEntity<ErrorDTO> handleCoreException(ResponseStatusException e){
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(proceedFieldsErrors(e,"C# Core error", e.getMessage()));
    }
    private ErrorDTO proceedFieldsErrors(Exception ex, String error, String description){
        ErrorDTO errorDTO = new ErrorDTO(error, description);
        // Adds one entry keyed by the exception's fully qualified class name, with an empty second
        // argument and the DTO's own message.
        errorDTO.add(ex.getClass().getName(), "", errorDTO.getMessage());
        return errorDTO;
    }
}
