package ru.ixravik.uc.skzi.model;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A result file and its size in bytes.
 */
@Data
@AllArgsConstructor
public class FileResult {
    private Path filePath;
    private long size;
}
