/*
 * Jackson-mapped description of a report entry point: type codes, their Russian labels, related
 * file names and catalog path. Lombok generates accessors, toString, and equals/hashCode over all
 * fields.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@ToString
public class EntryPointExtendedDto {
    @JsonProperty("nfoType")
    String nfoType;
    @JsonProperty("nfoTypeRus")
    String nfoTypeRus;
    @JsonProperty("reportType")
    String reportType;
    @JsonProperty("reportTypeRus")
    String reportTypeRus;
    @JsonProperty("reportPeriodType")
    String reportPeriodType;
    @JsonProperty("reportPeriodTypeRus")
    String reportPeriodTypeRus;
    /**
     * The JSON key "pathToXsd" fills entryPoint, so the JSON name and the Java name differ.
     */
    @JsonProperty("pathToXsd")
    String entryPoint;
    @JsonProperty("nfoTypeFile")
    String nfoTypeFile;
    @JsonProperty("reportTypeFile")
    String reportTypeFile;
    @JsonProperty("reportPeriodTypeFile")
    String reportPeriodTypeFile;
    @JsonProperty("pathCatalogXml")
    String pathCatalogXml;
}
