/*
 * Lookup entity for visa decisions, keyed by an explicit id. VisaAgreementDto references one of
 * its rows, and the nested enum gives the integer code of each decision.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Справочник visa_agreement_nsi; строки по кодам NsiVisaEnum заводятся в db.changelog-maindb.xml.
 */
@Entity
@Table(schema = "DCONVEYOR", name = "visa_agreement_nsi")
@Data
@NoArgsConstructor
public class NsiVisaAgreement {
    @Id
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "code")
    private int code;

    @Column(name = "name")
    private String name;

    /**
     * Five codes, from 0 for EMPTY to 4 for NOT_AGREED. Each is passed to the constructor, so
     * reordering the constants keeps the stored values.
     */
    public enum NsiVisaEnum {
        EMPTY(0),
        CONSIDERATION(1),
        NOT_REVIEWED(2),
        AGREED(3),
        NOT_AGREED(4);

        private final int code;

        NsiVisaEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
