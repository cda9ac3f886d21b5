/*
 * Stores one user's agreement record for a document in DCONVEYOR.report_agreement, with eager
 * links to a status lookup row and a type lookup row. Lombok builds equals, hashCode and toString
 * from the fields, including id and both lookups, so a new object's hash changes once the database
 * assigns its id.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**

 - Сущность "Согласования отчета"
 */
@Entity
@Table(schema = "DCONVEYOR", name = "report_agreement")
@EqualsAndHashCode
@ToString
public class ReportAgreementDto {

	@Getter
	@Setter
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	private Long id;

	@Getter
	@Setter
	@Column(name = "id_doc")
	private String idDoc;

	@Getter
	@Setter
	@Column(name = "userId")
	private String userId;

	/**
	 * Has three states: null means no decision yet, which the two-argument constructor sets,
	 * otherwise the value is true or false.
	 */
	@Getter
	@Setter
	@Column(name = "agreement")
	private Boolean agreement;

	@Getter
	@Setter
	@Column(name = "check_send")
	private boolean checkSend;

	@Getter
	@Setter
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "rep_status_agreement_nsi", foreignKey = @ForeignKey(name = "FK_rep_status_agreement_nsi"))
	NsiRepStatusAgreement nsiRepStatusAgreement;

	@Getter
	@Setter
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "rep_type_agreement_nsi", foreignKey = @ForeignKey(name = "FK_rep_type_agreement_nsi"))
	NsiRepTypeAgreement nsiRepTypeAgreement;

	/**
	 * Not a column, so every row loaded from the database starts with false.
	 */
	@Getter
	@Setter
	@Transient
	private boolean owner;

	public ReportAgreementDto(final String idDoc, final String userId) {
		this.idDoc = idDoc;
		this.userId = userId;
		this.agreement = null;
		this.checkSend = false;
		this.owner = false;
	}

	public ReportAgreementDto() {
	}
}
