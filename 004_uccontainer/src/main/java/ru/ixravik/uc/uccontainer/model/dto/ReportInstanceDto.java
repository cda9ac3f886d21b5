/*
 * Carries one report instance's identifiers, dates, plugin, form and signing details as a Lombok
 * @Data bean with generated accessors, equals, hashCode and toString.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.Data;

import java.time.LocalDate;
import java.time.LocalDateTime;

@Data
public class ReportInstanceDto {

    private Long reportId;
    private String name;
    private LocalDate reportDate;
    private LocalDateTime createDate;
    private LocalDateTime editDate;
    private String pluginName;
    private String pluginVersion;
    private String reportStatus;
    private String okud;
    private String form_code;
    private String bic;
    private Long signOptionId;
    private String userName;
    /**
     * This field is primitive, so it reads 0 when never set and cannot hold null, unlike the other
     * fields.
     */
    private int statusReport;
}
