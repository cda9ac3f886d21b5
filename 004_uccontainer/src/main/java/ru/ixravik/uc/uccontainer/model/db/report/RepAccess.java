/*
 * Maps a grant in uncl_core.rep_access that gives one user access to one document; a document can
 * carry many grants and a user can hold many.
 */
package ru.ixravik.uc.uccontainer.model.db.report;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;

import javax.persistence.Entity;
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
 * Доступ пользователя к документу.
 */
@Entity
@Table(schema = "uncl_core", name = "rep_access")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RepAccess {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Lazy and required; excluded from toString so printing a grant neither loads the report nor
     * recurses into it, and hidden from JSON output.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "rep_id")
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @ToString.Exclude
    private Report report;
    /**
     * Eager, so the granted user arrives with each row and appears in toString.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "usr_id")
    private DeltaUsers user;

    /**
     * Builds an unsaved grant; the id is assigned on insert.
     */
    public RepAccess(Report report, DeltaUsers user) {
        this.report = report;
        this.user = user;
    }
}
