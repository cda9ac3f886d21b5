/*
 * Lookup entity for report agreement types, with ids supplied explicitly because there is no
 * generator. The nested enum fixes the integer code for each type.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Справочник rep_type_agreement_nsi; строки по кодам NsiRepTypeEnum заводятся в db.changelog-maindb.xml.
 */
@Entity
@Table(schema = "DCONVEYOR", name = "rep_type_agreement_nsi")
@Data
@NoArgsConstructor
public class NsiRepTypeAgreement {
    @Id
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "code")
    private int code;

    @Column(name = "name")
    private String name;

    /**
     * Each constant carries its own code, so PARALLEL is 0 and SERIAL is 1 whatever order the
     * constants are declared in.
     */
    public enum NsiRepTypeEnum {
        PARALLEL(0),
        SERIAL(1);

        private final int code;

        NsiRepTypeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
