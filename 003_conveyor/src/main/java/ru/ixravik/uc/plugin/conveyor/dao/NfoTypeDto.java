/*
 * Persists an NFO type row in DCONVEYOR.NFOTYPE together with its report types and signatories, so
 * saving or deleting it also saves or deletes both, while userMetaStatus lives only in memory.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**

 - Сущность "Тип НФО"
 */
@Entity
@Table(schema = "DCONVEYOR", name = "NFOTYPE")
public class NfoTypeDto {

	/**
	 * Filled by the database identity column on insert, so it stays null on a new object until it
	 * is persisted.
	 */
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
	@Column(name = "tax_ver")
	private String version;

	@Getter
	@Setter
	@Column(name = "nameRus")
	String nameRus;

	/**
	 * This is only the inverse side: the link is written from each ReportTypeDto's nfoTypeDto
	 * field, so a child added here must point back to this object, and removing one from the list
	 * deletes its row.
	 */
	@Getter
	@Setter
	@Fetch(FetchMode.SELECT)
	@OneToMany(
			fetch = FetchType.EAGER,
			mappedBy = "nfoTypeDto",
			cascade = CascadeType.ALL,
			orphanRemoval = true
	)
	List<ReportTypeDto> reportTypeDtoList;

	@Getter
	@Setter
	@OneToOne(
			cascade = CascadeType.ALL,
			orphanRemoval = true
	)
	@JoinColumn(name="signatories")
	Signatories signatories;

	@Getter
	@Setter
	@Transient
	UserStatusMetaDto userMetaStatus;

	public NfoTypeDto(final String name, final String nameRus, final String version) {
		this.name = name;
		this.nameRus = nameRus;
		this.version = version;
		this.reportTypeDtoList = new ArrayList<>();
		this.signatories = null;
		this.userMetaStatus = null;
	}

	/**
	 * Leaves nameRus, signatories and userMetaStatus null, and only the report list starts out
	 * empty.
	 */
	public NfoTypeDto(final String name, final String version) {
		this.name = name;
		this.version = version;
		this.reportTypeDtoList = new ArrayList<>();
	}

	public NfoTypeDto() {
	}
}
