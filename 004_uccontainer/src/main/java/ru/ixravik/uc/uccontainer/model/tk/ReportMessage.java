/*
 * Mutable report description holding a file path, form code, report date and attached file infos;
 * Lombok's @Data generates accessors, equality and toString.
 */
package ru.ixravik.uc.uccontainer.model.tk;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ReportMessage {
    private String filePath;
    private String formCode;
    private String dateReport;
    private List<FileInfo> attachFilesInfo;

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * here.
     */
    public ReportMessage(String filePath, String formCode, String dateReport, List<FileInfo> attachFilesInfo) {
        this.filePath = filePath;
        this.formCode = formCode;
        this.dateReport = dateReport;
        this.attachFilesInfo = attachFilesInfo;
    }
}
