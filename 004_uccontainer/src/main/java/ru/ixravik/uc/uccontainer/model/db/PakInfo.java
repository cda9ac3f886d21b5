/*
 * Holds one package record as a mutable bean. Lombok's @Data generates getters, setters, equals,
 * hashCode and toString from all thirteen fields. Serializable lets instances be serialized as
 * long as every field value is.
 */
package ru.ixravik.uc.uccontainer.model.db;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class PakInfo implements Serializable {

    /**
     * Neither constructor sets this, so it stays null until setId is called.
     */
    private Integer id;
    private Integer ouid;
    private String nameRus;
    private String version;
    private Date dateStart;
    private Date dateRelease;
    private Date dateStartCtrl;
    private String description;
    private String complects;
    private String plugId;
    private String plugVersion;
    private String literalExport;
    private String zipName;

    public PakInfo() {
    }

    /**
     * Fills every field except id. The pluginId and pluginVersion parameters are stored in plugId
     * and plugVersion.
     */
    public PakInfo(Integer ouid,
                   String nameRus,
                   String version,
                   Date dateStart,
                   Date dateRelease,
                   Date dateStartCtrl,
                   String description,
                   String complects,
                   String pluginId,
                   String pluginVersion,
                   String literalExport,
                   String zipName) {
        this.ouid = ouid;
        this.nameRus = nameRus;
        this.version = version;
        this.dateStart = dateStart;
        this.dateRelease = dateRelease;
        this.dateStartCtrl = dateStartCtrl;
        this.description = description;
        this.complects = complects;
        this.plugId = pluginId;
        this.plugVersion = pluginVersion;
        this.literalExport = literalExport;
        this.zipName = zipName;
    }
}
