/*
 * Presents one file of an incoming package to the interface, with its status typed by the
 * TpkgInFileState enum rather than a raw id.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.time.LocalDateTime;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFileState;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл входящей упаковки для интерфейса.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpkgInFileDto {
    /**
     * Primitive int, so an unset id reads as 0, not null.
     */
    private int id;
    private String name;
    private String guid;
    private LocalDateTime dateCreate;
    private TpkgInFileState status;
}
