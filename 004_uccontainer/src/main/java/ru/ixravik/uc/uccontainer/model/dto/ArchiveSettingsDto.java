/*
 * Mutable Lombok bean pairing an archive on/off flag with a Periods value and directory.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.Periods;

@Data
public class ArchiveSettingsDto {
    private boolean archive;
    private Periods period;
    private String directory;
}
