/*
 * Error response body with a message, a description and a list of per-field details. The list
 * starts empty, and add appends to it, so details come out in the order they were added.
 */
package ru.ixravik.uc.plugin.conveyor.exception;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Тело ответа об ошибке: код ошибки, описание и список подробностей.
 */
@Data
@NoArgsConstructor
public class ErrorDTO {
    private String message;
    private String description;
    /**
     * Initialized at declaration, so add works on instances made by either constructor.
     */
    private List<FieldErrorDTO> fieldErrors = new ArrayList<>();

    public ErrorDTO(String message, String description) {
        this.message = message;
        this.description = description;
    }

    /**
     * Appends one detail. Duplicate field entries are kept as separate items.
     */
    public void add(String objectName, String field, String message) {
        fieldErrors.add(new FieldErrorDTO(objectName, field, message));
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FieldErrorDTO {
        private String objectName;
        private String field;
        private String message;
    }
}
