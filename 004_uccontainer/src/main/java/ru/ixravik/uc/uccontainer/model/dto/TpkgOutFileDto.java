/*
 * Presents one file of an outgoing package to the interface, with its state typed by
 * TpkgOutFileState.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileState;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл исходящей упаковки для интерфейса.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpkgOutFileDto {
    /**
     * Boxed Integer, so an unset id stays null rather than 0.
     */
    private Integer id;
    private String fileName;
    private String guid;
    private TpkgOutFileState outboxTransportPackageFileStatus;
}
