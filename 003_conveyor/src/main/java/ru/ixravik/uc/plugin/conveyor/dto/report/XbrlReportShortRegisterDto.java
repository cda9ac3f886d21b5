package ru.ixravik.uc.plugin.conveyor.dto.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Краткие сведения о документе ядра XBRL (GET api/Document/Info).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class XbrlReportShortRegisterDto {
    private String id;
    private String entryPoint;
    private String taxonomyId;
}
