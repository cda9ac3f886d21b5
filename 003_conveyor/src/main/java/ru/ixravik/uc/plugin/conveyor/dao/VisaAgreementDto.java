/*
 * Entity for one approval visa on a document. It holds the document id, the position in the queue,
 * the approver, a comment, and two eagerly loaded lookup rows for the visa decision and its
 * status. Getter, Setter and ToString are generated instead of Data, so equals and hashCode keep
 * Object identity.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Сущность "Виза согласования отчета": согласующий (userId), его номер в очереди (num), виза и
 * статус визы по справочникам.
 */
@Entity
@Table(schema = "DCONVEYOR", name = "visa_agreement")
@Getter
@Setter
@ToString
@NoArgsConstructor
public class VisaAgreementDto {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "id_doc")
    private String idDoc;

    /**
     * A boxed Long, but the constructor takes a primitive long, so every instance built through
     * that constructor has a non-null position.
     */
    @Column(name = "num")
    private Long num;

    @Column(name = "userId")
    private String userId;

    @Column(name = "visa_comment")
    private String comment;

    /**
     * EAGER fetch loads the decision row together with the visa. A NULL join column leaves this
     * field null.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "visa_agreement_nsi", foreignKey = @ForeignKey(name = "FK_visa_agreement_nsi"))
    private NsiVisaAgreement nsiVisaAgreement;

    /**
     * The status lookup is loaded the same eager way and is independent of the decision above.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "status_visa_agreement_nsi", foreignKey = @ForeignKey(name = "FK_status_visa_agreement_nsi"))
    private NsiStatusVisaAgreement nsiStatusVisaAgreement;

    /**
     * Не хранится: признак того, что виза принадлежит текущему пользователю.
     */
    @Transient
    private boolean owner;

    /**
     * The comment and both lookup references stay null, and the owner flag stays false. The
     * database assigns id on insert.
     */
    public VisaAgreementDto(String idDoc, long num, String userId) {
        this.idDoc = idDoc;
        this.num = num;
        this.userId = userId;
    }
}
