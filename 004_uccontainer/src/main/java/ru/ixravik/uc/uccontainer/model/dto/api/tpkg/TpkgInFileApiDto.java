/*
 * Mirrors one row of tpkg_in_file for the extension API; every field is a wrapper or reference
 * type, so any column may come back null.
 */
package ru.ixravik.uc.uccontainer.model.dto.api.tpkg;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл входящей упаковки в API расширений: поля таблицы tpkg_in_file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpkgInFileApiDto {
    private Integer id;
    /**
     * Numeric link to the owning package's id.
     */
    private Integer tpkgId;
    private Integer stateId;
    private Integer receiptTypeId;
    private String fileName;
    private String guid;
    private String guidTpkg;
    private String guidMsg;
    private LocalDateTime dateCreate;
    private String result;
    private Integer groupNum;
    private String codeResult;
    private String okud;
    private String codeForm;
    /**
     * Date without time, unlike dateCreate, which keeps the full timestamp.
     */
    private LocalDate dateReport;
}
