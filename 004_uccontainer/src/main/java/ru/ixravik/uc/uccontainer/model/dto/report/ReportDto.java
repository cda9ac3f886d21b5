/*
 * Carries one report's fields as a mutable Lombok bean, with getters, setters, equals, hashCode
 * and toString generated over every field. Besides the no-args and all-args constructors, a copy
 * constructor gives a separate instance whose three lists can be changed without touching the
 * source.
 */
package ru.ixravik.uc.uccontainer.model.dto.report;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes parameters in field declaration order, so reordering or inserting
 * fields changes its signature for every caller.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportDto {

    private Long id;

    private Integer countReports;

    private LocalDate dateReport;

    private LocalDateTime dateCreate;

    private LocalDateTime dateModif;

    private LocalDateTime dateForm;

    private String pluginId;

    private String pluginVersion;

    private StatusReport statusReportEnum;

    private String repName;

    private String fileName;

    private String fileDir;

    private String formCode;

    private String bic;

    private String guid;

    private String okud;

    private String regn;

    private String filn;

    private String pcRoute;

    private Long signOptionId;

    private List<RepAttachDto> repAttaches;

    private List<TpkgOutTypes> outTypesEnum;

    private List<String> usersAccess;

    /**
     * Копия отчета; списки копируются, отсутствующие заменяются пустыми
     */
    public ReportDto(ReportDto reportDto) {
        // A null argument fails here with NullPointerException; the scalar values that follow are
        // shared by reference, not duplicated.
        this.id = reportDto.getId();
        this.countReports = reportDto.getCountReports();
        this.dateReport = reportDto.getDateReport();
        this.dateCreate = reportDto.getDateCreate();
        this.dateModif = reportDto.getDateModif();
        this.dateForm = reportDto.getDateForm();
        this.pluginId = reportDto.getPluginId();
        this.pluginVersion = reportDto.getPluginVersion();
        this.statusReportEnum = reportDto.getStatusReportEnum();
        this.repName = reportDto.getRepName();
        this.fileName = reportDto.getFileName();
        this.fileDir = reportDto.getFileDir();
        this.formCode = reportDto.getFormCode();
        this.bic = reportDto.getBic();
        this.guid = reportDto.getGuid();
        this.okud = reportDto.getOkud();
        this.regn = reportDto.getRegn();
        this.filn = reportDto.getFiln();
        this.pcRoute = reportDto.getPcRoute();
        this.signOptionId = reportDto.getSignOptionId();
        // Only the list is new: the RepAttachDto elements are the same objects as in the source.
        // Since a null list becomes empty, equals reports a copy unequal to a source whose lists
        // were null.
        this.repAttaches = new ArrayList<>(reportDto.getRepAttaches() == null ? new ArrayList<>() : reportDto.getRepAttaches());
        this.outTypesEnum = new ArrayList<>(reportDto.getOutTypesEnum() == null ? new ArrayList<>() : reportDto.getOutTypesEnum());
        this.usersAccess = new ArrayList<>(reportDto.getUsersAccess() == null ? new ArrayList<>() : reportDto.getUsersAccess());
    }
}
