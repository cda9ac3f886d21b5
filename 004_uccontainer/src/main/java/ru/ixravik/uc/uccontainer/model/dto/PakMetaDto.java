/*
 * Holds descriptive metadata for one package release: identifiers, Russian name, version, start,
 * release and control dates, plugin binding and archive name, with Lombok-generated accessors,
 * equals and hashCode.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.util.Date;

import lombok.Data;

@Data
public class PakMetaDto {
    private Integer id;
    private Integer ouid;
    private String nameRus;
    private String version;
    private Date dateStart;
    private Date dateRelease;
    private String usedInExtension;
    private Date dateStartCtrl;
    private String description;
    private String complects;
    private String plugId;
    private String plugVersion;
    private String literalExport;
    private String zipName;
}
