package ru.ixravik.uc.uccontainer.service.sevenzip;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сведения о файле в архиве: архив (путь, имя, размер, дата, формат), файл (имя, путь распаковки, размер, дата), признак успеха и сообщение.
 */
@Data
@NoArgsConstructor
public class FileInfo {
    private String sourcePath;
    private String sourceName;
    private long sourceLen;
    private Date sourceDate;
    private String sourceType;
    private String fileName;
    private String filePath;
    private Long fileLen;
    private Date fileDate;
    private boolean valid;
    private String msg;
}
