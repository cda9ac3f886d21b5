/*
 * Mutable holder for parts of an incoming file name (prefix, OGRN, entry point, OKUD code and
 * report date) with plain getters and setters. Lombok builds equals, hashCode and toString from
 * every field, so two instances are equal only when all nine fields match.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class ConveyorInfo {

    /**
     * The fields are package-private, so code in this package can set them directly without the
     * setters.
     */
    String fileName;
    String extension;
    String noPrefixFileName;
    String prefix;
    String ogrn;
    String entryPoint;
    String okud;
    /**
     * The report date is kept both as raw text and as a parsed LocalDate; nothing here keeps the
     * two in step, and either may be null.
     */
    String reportDateStr;
    LocalDate reportDate;


    public String getFileName() {
        return fileName;
    }

    public String getExtension() {
        return extension;
    }

    public String getNoPrefixFileName() {
        return noPrefixFileName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getOgrn() {
        return ogrn;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public String getOkud() {
        return okud;
    }

    public String getReportDateStr() {
        return reportDateStr;
    }

    /**
     * Returns null until setReportDate has been called.
     */
    public LocalDate getReportDate() {
        return reportDate;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setNoPrefixFileName(String noPrefixFileName) {
        this.noPrefixFileName = noPrefixFileName;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setOgrn(String ogrn) {
        this.ogrn = ogrn;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public void setOkud(String okud) {
        this.okud = okud;
    }

    public void setReportDateStr(String reportDateStr) {
        this.reportDateStr = reportDateStr;
    }

    public void setReportDate(LocalDate reportDate) {
        this.reportDate = reportDate;
    }
}
