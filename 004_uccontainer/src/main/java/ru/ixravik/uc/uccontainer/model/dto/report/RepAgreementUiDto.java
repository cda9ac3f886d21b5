/*
 * Copies an agreement's id, state, fio and uid out of a RepAgreement entity for display. The
 * fields are assigned once in the constructor, so later setter calls on the entity do not change
 * this object.
 */
package ru.ixravik.uc.uccontainer.model.dto.report;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.uc.uccontainer.model.db.report.RepAgreement;
import ru.ixravik.uc.uccontainer.model.db.report.RepAgreementStateEnum;

@Getter
@Setter
@ToString
public class RepAgreementUiDto {
    private Long id;
    private RepAgreementStateEnum repAgreementState;
    private String fio;
    private String uid;

    /**
     * The argument must not be null, since its getters are called directly.
     */
    public RepAgreementUiDto(RepAgreement repAgreement) {
        id = repAgreement.getId();
        repAgreementState = repAgreement.getRepAgreementState();
        fio = repAgreement.getFio();
        // The entity's userid is stored under the name uid.
        uid = repAgreement.getUserid();
    }

    /**
     * Gives "-" for a missing state, so callers get text instead of a null.
     */
    public String getAgreementStateName() {
        return repAgreementState == null ? "-" : repAgreementState.getName();
    }
}
