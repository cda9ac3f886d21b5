/*
 * Copies a RefNsi entry into a flat record, taking its Russian name and turning its status into a
 * downloaded flag; Lombok adds accessors and an all-field constructor.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;
import ru.ixravik.uc.uccontainer.service.UpdateCenterContext;

@lombok.Data
@AllArgsConstructor
public class ClassifierDto {
    String refName;

    String dateVersion;

    String nameRus;

    Boolean isDownloaded;

    String dateStart;

    public ClassifierDto(RefNsi refNsi){
        this.refName = refNsi.getRefName();
        this.dateVersion = refNsi.getDateVersion();
        this.nameRus = refNsi.getRefNameRus();
        // True only when the status matches UpdateCenterContext.UPDATED_CLASSIFIER; any other
        // status gives false.
        this.isDownloaded = refNsi.getStatus() == UpdateCenterContext.UPDATED_CLASSIFIER;
        this.dateStart = refNsi.getDateStart();
    }
}
