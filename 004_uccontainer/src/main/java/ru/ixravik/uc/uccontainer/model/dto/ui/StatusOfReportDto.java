/*
 * Carries a report's id and status as an int.
 */
package ru.ixravik.uc.uccontainer.model.dto.ui;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Идентификатор отчета реестра и его статус.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StatusOfReportDto {
    private Long id;
    private int statusReport;

    /**
     * Copies just id and status from a ReportUiDto; a null report throws NullPointerException.
     */
    public StatusOfReportDto(ReportUiDto report) {
        this(report.getId(), report.getStatusReport());
    }
}
