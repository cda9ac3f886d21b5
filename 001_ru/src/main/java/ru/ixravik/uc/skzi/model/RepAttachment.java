package ru.ixravik.uc.skzi.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file attached to a report: its name and size in bytes.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RepAttachment {
    private String fileName;
    private long fileSize;
}
