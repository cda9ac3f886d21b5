/*
 * Maps a row of the approval-state lookup table, whose ids match the ordinals RepAgreement stores
 * in rep_agreement_state_id.
 */
package ru.ixravik.uc.uccontainer.model.db.report;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Статус согласования документа (справочник uncl_core.rep_agreement_state, ids как в
 * {@link RepAgreementStateEnum}).
 */
@Entity
@Table(schema = "uncl_core", name = "rep_agreement_state")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RepAgreementState {
    /**
     * No generator is declared, so the caller must set the id before saving.
     */
    @Id
    private Integer id;
    private String name;
}
