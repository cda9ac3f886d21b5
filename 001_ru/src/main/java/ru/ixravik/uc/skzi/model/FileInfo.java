package ru.ixravik.uc.skzi.model;

import java.util.Date;

import lombok.Data;

/**
 * A file inside an archive (name, size, date, path) and the archive it came from.
 */
@Data
public class FileInfo {
    private String filePath;
    private String sourcePath;
    private String sourceName;
    private long sourceLen;
    private Date sourceDate;
    private String sourceType;
    private String fileName;
    private Long fileLen;
    private Date fileDate;
    private boolean valid;
    private String msg;
}
