/*
 * Holds one incoming transport package's fields as a mutable bean, linking it to its type, receive
 * method, state and task.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInReceiveMethod;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInState;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInType;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTask;

/**
 * Lombok's equals and hashCode use every field, so changing a field on an instance kept in a
 * hash-based collection breaks lookups.
 */
@Data
public class TpkgInDto {

	/**
	 * Boxed Integer, so it can be null until a value is assigned.
	 */
	private Integer id;

	private TpkgInType transportPackageInPackageType;

	private TpkgInReceiveMethod transportPackageInReceiveMethod;

	private TpkgInState transportPackageInStatus;

	private TpkgTask transportPackageInTask;

	private String name;

	private String guid;

	/**
	 * Local date-time with no zone or offset.
	 */
	private LocalDateTime dateReceive;

	private String msgSubject;

	private String pluginVer;

	private String pluginNameRus;

	private String codeForm;

	/**
	 * Date only, without a time part.
	 */
	private LocalDate reportDate;

}
