/*
 * Pairs a uid with a numeric agreement state id. Only the id is stored; getRepAgreementState
 * converts it to RepAgreementStateEnum through getById on every call.
 */
package ru.ixravik.uc.uccontainer.model.dto.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import ru.ixravik.uc.uccontainer.model.db.report.RepAgreementStateEnum;

@Data
@AllArgsConstructor
public class RepAgreementDto {
    private String uid;
    private Integer repAgreementStateId;

    public RepAgreementStateEnum getRepAgreementState() {
        return RepAgreementStateEnum.getById(repAgreementStateId);
    }
}
