/*
 * Entity for a signature scheme attached to one metadata level. Each public constructor goes
 * through the private one to set version, entry point and scheme id, then fills exactly one of the
 * three level references and leaves the other two null. The scheme name is transient and filled
 * from outside for display. The level objects carry JsonIgnore, so JSON output shows only the
 * scheme's own fields.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Сущность "Схема подписания" уровня иерархии метаданных: тип НФО, тип отчета или тип отчетного
 * периода. Связь хранят обе стороны: владелец (столбец signatories) и схема (столбец его уровня).
 */
@Entity
@Table(schema = "DCONVEYOR", name = "SIGNATORIES")
@Getter
@Setter
@NoArgsConstructor
public class Signatories {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "tax_ver")
    private String version;

    @Column(name = "entryPoint")
    private String entryPoint;

    /**
     * A primitive int, so it defaults to 0 when not set and cannot hold a NULL column value.
     */
    @Column(name = "idSignatureScheme")
    private int idSignatureScheme;

    /**
     * Наименование схемы из справочника оболочки (sign-options), не хранится.
     */
    @Transient
    private String name;

    /**
     * JsonIgnore keeps the linked level object out of JSON output. The same applies to the other
     * two level links.
     */
    @JsonIgnore
    @OneToOne
    @JoinColumn(name = "nfoType")
    private NfoTypeDto nfoType;

    @JsonIgnore
    @OneToOne
    @JoinColumn(name = "reportType")
    private ReportTypeDto reportType;

    @JsonIgnore
    @OneToOne
    @JoinColumn(name = "reportPeriodType")
    private ReportPeriodTypeDto reportPeriodType;

    /**
     * The three public overloads differ only in the type of the level argument, so a literal null
     * there is ambiguous and needs a cast to pick one.
     */
    public Signatories(String version, String entryPoint, NfoTypeDto nfoType, int idSignatureScheme) {
        this(version, entryPoint, idSignatureScheme);
        this.nfoType = nfoType;
    }

    public Signatories(String version, String entryPoint, ReportTypeDto reportType, int idSignatureScheme) {
        this(version, entryPoint, idSignatureScheme);
        this.reportType = reportType;
    }

    public Signatories(String version, String entryPoint, ReportPeriodTypeDto reportPeriodType, int idSignatureScheme) {
        this(version, entryPoint, idSignatureScheme);
        this.reportPeriodType = reportPeriodType;
    }

    /**
     * Private so that no instance can be built without going through one of the level-specific
     * constructors.
     */
    private Signatories(String version, String entryPoint, int idSignatureScheme) {
        this.version = version;
        this.entryPoint = entryPoint;
        this.idSignatureScheme = idSignatureScheme;
    }
}
