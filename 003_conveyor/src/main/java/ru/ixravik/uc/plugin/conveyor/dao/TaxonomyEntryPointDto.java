/*
 * Holds one taxonomy entry point read from JSON. Jackson maps the keys entryPoint, groupCode,
 * groupRus, typeCode, typeRus, periodType and periodTypeRus onto fields whose Java names differ.
 * Lombok @Data generates getters, equals, hashCode and toString. @Setter(NONE) suppresses the
 * generated setters, so the hand-written setters below carry the JSON names used when reading.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

//entryPoint Версия ENTRY_POINT
//nfoType Код группы отчетности TYPE
//nfoTypeRus Название группы отчетности
//reportType Код типа отчетности TYPE
//reportTypeRus Название типа отчетности PERIOD_TYPES
//reportPeriodTypeName Краткое название периода отчетности
//reportPeriodTypeRus Название периода отчетности
//infoRus Название таксономии
@Data
@Setter(value = AccessLevel.NONE)
public class TaxonomyEntryPointDto {
    @JsonProperty("entryPoint")
    String entryPoint;
    @JsonProperty("groupCode")
    String nfoType;
    @JsonProperty("groupRus")
    String nfoTypeRus;
    @JsonProperty("typeCode")
    String reportType;
    @JsonProperty("typeRus")
    String reportTypeRus;
    @JsonProperty("periodType")
    String reportPeriodTypeName;
    @JsonProperty("periodTypeRus")
    String reportPeriodTypeRus;
    String infoRus;

    /**
     * Each setter repeats its field's JSON name, so input keys such as groupCode reach the renamed
     * field.
     */
    @JsonProperty("entryPoint")
    public void setEntryPoint(String entryPoint){this.entryPoint = entryPoint;}
    @JsonProperty("groupCode")
    public void setNfoType(String nfoType){this.nfoType = nfoType;}
    @JsonProperty("groupRus")
    public void setNfoTypeRus(String nfoTypeRus){this.nfoTypeRus = nfoTypeRus;}
    @JsonProperty("typeCode")
    public void setReportType(String reportType){this.reportType = reportType;}
    @JsonProperty("typeRus")
    public void setReportTypeRus(String reportTypeRus){this.reportTypeRus = reportTypeRus;}
    @JsonProperty("periodType")
    public void setReportPeriodTypeName(String reportPeriodTypeName){this.reportPeriodTypeName = reportPeriodTypeName;}
    @JsonProperty("periodTypeRus")
    public void setReportPeriodTypeRus(String reportPeriodTypeRus){this.reportPeriodTypeRus = reportPeriodTypeRus;}
    public void setInfoRus(String infoRus){this.infoRus = infoRus;}
}
