/*
 * Holds an id, a raw state id and the list of RepAgreementDto entries. Unlike RepAgreementDto, it
 * offers no conversion of the state id to the enum.
 */
package ru.ixravik.uc.uccontainer.model.dto.report;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class ReportAgreementsDto {
    private Long id;
    private Integer repAgreementStateId;
    private List<RepAgreementDto> repAgreements;
}
