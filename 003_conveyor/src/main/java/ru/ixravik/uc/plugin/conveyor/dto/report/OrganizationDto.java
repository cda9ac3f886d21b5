/*
 * JSON holder for an organization: guid, name, registration number and OGRN, all strings. Extra
 * properties in the response are ignored.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Организация из справочника оболочки (/organization-api).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrganizationDto {
    private String guid;
    private String name;
    private String regNum;
    private String ogrn;
}
