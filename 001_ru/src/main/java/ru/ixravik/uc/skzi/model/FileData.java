package ru.ixravik.uc.skzi.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The bytes of a result file and their count.
 */
@Data
@AllArgsConstructor
public class FileData {
    private long length;
    private byte[] data;
}
