/*
 * Groups a report id and its overall integer state id with the list of per-agreement entries;
 * Lombok generates accessors and constructors.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShellReportAgreementsDto {
    private Long id;
    private Integer repAgreementStateId;
    private List<ShellRepAgreementDto> repAgreements;
}
