/*
 * Describes one file of an outgoing package, with its state id, report identifiers and dates. It
 * is linked to the package by the plain tpkgId number, not by a mapped relation.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл (вложение) исходящей т-упаковки.
 */
@Entity
@Table(schema = "uncl_core", name = "tpkg_out_file")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TpkgOutFile {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private Integer tpkgId;
    private String repType;
    /**
     * Holds an id from the outgoing file states. TpkgOutFileStateEnum.getById turns it into a
     * constant, or into null for an unknown id.
     */
    private Integer stateId;
    private String fileName;
    private String guid;
    private String okud;
    private String regn;
    private String filn;
    private LocalDate dateReport;
    private LocalDateTime dateCreate;
    private Long reportId;
    private String formCode;

    /**
     * Builds an unsaved file by delegating to the all-fields constructor with a null id, which the
     * database fills in on insert.
     */
    public TpkgOutFile(Integer tpkgId, String repType, Integer stateId, String fileName, String guid, String okud,
                       String regn, String filn, LocalDate dateReport, LocalDateTime dateCreate, Long reportId,
                       String formCode) {
        this(null, tpkgId, repType, stateId, fileName, guid, okud, regn, filn, dateReport, dateCreate, reportId,
            formCode);
    }
}
