/*
 * Mutable Lombok holder tying a main file path to its info, extra files, report id and attorney
 * files.
 */
package ru.ixravik.uc.uccontainer.model;

import java.nio.file.Path;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;

/**
 * <p>Хранение данных ОЭС</p>
 * */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Oes {
    private Path oesFilePath;
    private OesInfo oesInfo;
    private List<Path> otherFiles;
    /**
     * A boxed Long, so the report id can be null when unset.
     */
    private Long reportId;
    /** Файлы доверенности, прикладываемые к ОЭС. */
    private List<Path> attorneyFiles;
}
