/*
 * Report header as JSON. It holds type codes with their Russian display names for the NFO, report
 * and period types, organization identifiers and three dates. Unknown properties are ignored.
 * ReportManagerServiceImpl reads the type names, OGRN, entry point, taxonomy version and date when
 * it registers a report.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import java.time.LocalDate;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Заголовок отчета: реквизиты, по которым отчет создается и хранится в реестре (ReportRegister).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportHeaderDto {
    private String company;
    private String ogrn;
    private String entryPoint;
    private String taxonomyVersion;
    private String packageName;
    private String nfoType;
    private String nfoTypeRus;
    private String reportType;
    private String reportTypeRus;
    private String periodType;
    private String periodTypeRus;
    private String regNum;
    private String branchNum;
    private String organization_guid;
    private String reportDescription;
    /**
     * All three dates are read and written as yyyy-MM-dd strings. A value in any other shape fails
     * to parse.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private LocalDate date;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private LocalDate startDate;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private LocalDate userDate;
    /**
     * A primitive long, so it is 0 when absent from the JSON. ReportManagerServiceImpl sets the
     * stored attachment count from the number of files in the report folder.
     */
    private long attach_doc;
}
