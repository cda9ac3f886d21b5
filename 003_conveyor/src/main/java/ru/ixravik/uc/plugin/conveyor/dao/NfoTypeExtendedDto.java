package ru.ixravik.uc.plugin.conveyor.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 - Класс NfoTypeExtendedDto
 - Extended class to return information in json format
 */
@Data
public class NfoTypeExtendedDto {

	/**
	 * The JSON "id" carries name, and "name" carries nameRus.
	 */
	@JsonProperty("id")
	String name;

	@JsonProperty("name")
	String nameRus;

	@JsonProperty("reportTypes")
	List<ReportTypeExtendedDto> reportTypes;

}
