package ru.ixravik.uc.skzi.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of an error answer of the /skzi API.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SkziErrorResponse {
    private String timestamp;
    private SkziErrorType errorType;
    private String message;
    private String details;
}
