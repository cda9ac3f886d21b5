/*
 * Persists a kind of report period, such as a quarter, in DCONVEYOR.REPORTPERIODTYPE. This table
 * holds the foreign key to its report type and, through the signatories column, a cascaded
 * signatories row. Each period type belongs to one ReportTypeDto, which is loaded along with it.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

	/**

	 - Сущность "Тип отчетного периода"
	 */
	@Entity
	@Table(schema = "DCONVEYOR", name = "REPORTPERIODTYPE")
	public class ReportPeriodTypeDto { //Вид отчетного периода (например квартал)

		@Getter
		@Setter
		@Id
		@GeneratedValue(strategy = GenerationType.IDENTITY)
		@Column(name = "id", nullable = false)
		private Long id;

		@Getter
		@Setter
		@Column(name = "name")
		String name;

		@Getter
		@Setter
		@Column(name = "nameRus")
		String nameRus;

		@Getter
		@Setter
		@Column(name = "entryPoint")
		String entryPoint;

		/**
		 * Loaded eagerly with each period type but left out of Jackson output, so serializing a
		 * period never pulls in its report type.
		 */
		@Getter
		@Setter
		@JsonIgnore
		@ManyToOne(fetch = FetchType.EAGER)
		@JoinColumn(name = "reportType", foreignKey = @ForeignKey(name = "FK_REPORTPERIODTYPE_REPORTTYPE"))
		ReportTypeDto reportTypeDto;

		/**
		 * Saving or deleting the period type also saves or deletes this row, and setting it to
		 * null removes the old row.
		 */
		@Getter
		@Setter
		@OneToOne(
				cascade = CascadeType.ALL,
				orphanRemoval = true
		)
		@JoinColumn(name="signatories")
		Signatories signatories;

		public ReportPeriodTypeDto(final String name, final String nameRus, final String entryPoint, final ReportTypeDto reportTypeDto) {
			this.name = name;
			this.nameRus = nameRus;
			this.entryPoint = entryPoint;
			this.signatories = null;
			this.reportTypeDto = reportTypeDto;
		}


		/**
		 * Leaves nameRus and entryPoint null and sets no id, which the identity column supplies on
		 * insert.
		 */
		public ReportPeriodTypeDto(final String name, final ReportTypeDto reportTypeDto) {
			this.name = name;
			this.signatories = null;
			this.reportTypeDto = reportTypeDto;
			this.nameRus = null;
		}

		public ReportPeriodTypeDto() {
		}
	}
