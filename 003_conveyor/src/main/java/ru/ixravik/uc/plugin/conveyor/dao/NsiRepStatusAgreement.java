/*
 * Lookup entity for report agreement statuses. The id has no generator, so every row needs an
 * explicit key. The nested enum holds the integer codes that belong in the code column.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Справочник rep_status_agreement_nsi; строки по кодам NsiRepStatusEnum заводятся в db.changelog-maindb.xml.
 */
@Entity
@Table(schema = "DCONVEYOR", name = "rep_status_agreement_nsi")
@Data
@NoArgsConstructor
public class NsiRepStatusAgreement {
    @Id
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "code")
    private int code;

    @Column(name = "name")
    private String name;

    /**
     * Codes are explicit constructor arguments, not ordinals, so reordering the constants leaves
     * the values unchanged: IN_PROGRESS stays 1.
     */
    public enum NsiRepStatusEnum {
        EMPTY(0),
        IN_PROGRESS(1),
        PAUSE(2);

        private final int code;

        NsiRepStatusEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
