/*
 * Lookup entity for the statuses of a single visa, keyed by an explicit id. VisaAgreementDto loads
 * a row of it eagerly, and the nested enum fixes the integer codes.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Справочник status_visa_agreement_nsi; строки по кодам NsiStatusVisaEnum заводятся в db.changelog-maindb.xml.
 */
@Entity
@Table(schema = "DCONVEYOR", name = "status_visa_agreement_nsi")
@Data
@NoArgsConstructor
public class NsiStatusVisaAgreement {
    @Id
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "code")
    private int code;

    @Column(name = "name")
    private String name;

    /**
     * Codes run from 0 for EMPTY to 3 for SENT. They are stored in a field, not taken from the
     * declaration order.
     */
    public enum NsiStatusVisaEnum {
        EMPTY(0),
        QUEUE(1),
        REVIEWED(2),
        SENT(3);

        private final int code;

        NsiStatusVisaEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
