/*
 * JPA entity mapped by Lombok-generated accessors, builder, toString and constructors to table
 * tpkg_in_file in schema uncl_core, holding links, GUIDs, file name, creation time, result codes
 * and report fields. Equality uses the Hibernate proxy-aware pattern: two instances match only
 * when their persistent classes are the same and both share a non-null id.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.proxy.HibernateProxy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(schema = "uncl_core", name = "tpkg_in_file")
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TpkgInFile {

	@Id
	private Integer id;
	private Integer tpkgId;
	private Integer stateId;
	private Integer receiptTypeId;
	private String fileName;
	private String guid;
	private String guidTpkg;
	private String guidMsg;
	private LocalDateTime dateCreate;
	private String result;
	private Integer groupNum;
	private String codeResult;
	private String okud;
	private String codeForm;
	private LocalDate dateReport;

	/**
	 * Fills every column except id, okud, codeForm and dateReport, which stay null until set
	 * through setters or the builder.
	 */
	public TpkgInFile(Integer tpkgId, Integer stateId, Integer receiptTypeId, String fileName, String guid,
			String guidTpkg, String guidMsg, LocalDateTime dateCreate, String result, Integer groupNum,
			String codeResult) {
		super();
		this.tpkgId = tpkgId;
		this.stateId = stateId;
		this.receiptTypeId = receiptTypeId;
		this.fileName = fileName;
		this.guid = guid;
		this.guidTpkg = guidTpkg;
		this.guidMsg = guidMsg;
		this.dateCreate = dateCreate;
		this.result = result;
		this.groupNum = groupNum;
		this.codeResult = codeResult;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		// Unwraps Hibernate proxies to the real entity class, so a lazy proxy and a loaded
		// instance of the same row compare equal instead of failing on getClass().
		Class<?> oEffectiveClass = o instanceof HibernateProxy ? ((HibernateProxy) o).getHibernateLazyInitializer().getPersistentClass() : o.getClass();
		Class<?> thisEffectiveClass = this instanceof HibernateProxy ? ((HibernateProxy) this).getHibernateLazyInitializer().getPersistentClass() : this.getClass();
		if (thisEffectiveClass != oEffectiveClass)
			return false;
		TpkgInFile that = (TpkgInFile) o;
		// A null id makes the object equal only to itself, so two unsaved instances are never
		// equal even with identical fields.
		return getId() != null && Objects.equals(getId(), that.getId());
	}

	@Override
	public final int hashCode() {
		// Hashes by persistent class rather than id, so the hash stays the same when the id is
		// assigned later and a set containing the entity still finds it.
		return this instanceof HibernateProxy ? ((HibernateProxy) this).getHibernateLazyInitializer().getPersistentClass().hashCode() : getClass().hashCode();
	}
}
