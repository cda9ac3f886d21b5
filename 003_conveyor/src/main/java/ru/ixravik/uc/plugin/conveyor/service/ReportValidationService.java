/*
 * Declares starting a report validation and reading its result or information, all as plain
 * strings.
 */
package ru.ixravik.uc.plugin.conveyor.service;

public interface ReportValidationService {
    String reportValidate(String reportId);
    String getValidationResult(String fileName);
    String getValidationInfo(String valId);
}
