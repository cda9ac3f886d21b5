/*
 * Maps one user's approval of a document in uncl_core.rep_agreement, holding the document link,
 * the approval state and the user's uid and full name as plain text rather than a link to
 * DeltaUsers.
 */
package ru.ixravik.uc.uccontainer.model.db.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Согласование документа пользователем (userid - uid пользователя, fio - его ФИО).
 */
@Entity
@Table(schema = "uncl_core", name = "rep_agreement")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RepAgreement {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Lazy, required owning document, hidden from JSON output and from toString so logging an
     * agreement neither loads the report nor recurses back into it.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "rep_id")
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @ToString.Exclude
    private Report report;
    /** ORDINAL equals the id of RepAgreementStateEnum (0-5). */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "rep_agreement_state_id")
    private RepAgreementStateEnum repAgreementState;
    /**
     * Text copies of the user's uid and name, so later changes to the user record do not reach
     * existing agreements.
     */
    private String userid;
    private String fio;
}
