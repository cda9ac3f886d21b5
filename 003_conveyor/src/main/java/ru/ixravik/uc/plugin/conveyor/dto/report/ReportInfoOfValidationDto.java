/*
 * Holds the error and warning counts plus two dates. The dates are kept as plain strings, so no
 * format is enforced here.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сводка валидации отчета (ValidationInfo.json).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportInfoOfValidationDto {
    private int countOfErrors;
    private int countOfWarnings;
    private String validationDate;
    private String lastEditReportDate;
}
