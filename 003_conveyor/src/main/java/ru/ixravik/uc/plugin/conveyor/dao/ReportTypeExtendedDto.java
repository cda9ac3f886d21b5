/*
 * Holds a report type read from JSON, where the JSON "id" goes into name and the JSON "name" goes
 * into nameRus, together with the NFO type id and a nested list of period types. Lombok @Data
 * generates the accessors, and the explicit setters repeat the JSON names so that deserialization
 * fills the renamed fields.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class ReportTypeExtendedDto {
    /**
     * The swap is deliberate: code reading name gets the JSON id, and code reading nameRus gets
     * the JSON display name.
     */
    @JsonProperty("id")
    String name;

    @JsonProperty("name")
    String nameRus;

    @JsonProperty("nfoTypeId")
    String nfoTypeId;

    @JsonProperty("reportPeriodTypes")
    List<ReportPeriodTypeExtendedDto> reportPeriodTypes;

    public ReportTypeExtendedDto() {
    }

    @JsonProperty("id")
    public void setName(final String name) {
        this.name = name;
    }

    @JsonProperty("name")
    public void setNameRus(final String nameRus) {
        this.nameRus = nameRus;
    }

    @JsonProperty("nfoTypeId")
    public void setNfoTypeId(final String nfoTypeId) {
        this.nfoTypeId = nfoTypeId;
    }

    @JsonProperty("reportPeriodTypes")
    public void setReportPeriodTypes(final List<ReportPeriodTypeExtendedDto> reportPeriodTypes) {
        this.reportPeriodTypes = reportPeriodTypes;
    }
}
