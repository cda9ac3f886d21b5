package ru.ixravik.uc.plugin.conveyor.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 - Класс  ReportPeriodTypeExtendedDto
 - Extended class to return information in json format
 */
@Data
public class ReportPeriodTypeExtendedDto {

	/**
	 * The JSON "id" carries name, and "name" carries nameRus.
	 */
	@JsonProperty("id")
	String name;

	@JsonProperty("name")
	String nameRus;

	/**
	 * The key is spelled as written; renaming it changes the output.
	 */
	@JsonProperty("reportPeriodes")
	String reportPeriodes;

	@JsonProperty("odsEntryPoints")
	String odsEntryPoints;

	@JsonProperty("entryPoint")
	EntryPointExtendedDto entryPoint;

}
