/*
 * Mirrors one row of tpkg_in for the extension API and nests its files, so a caller gets the
 * package and its contents in one object; every field is a wrapper type and may be null.
 */
package ru.ixravik.uc.uccontainer.model.dto.api.tpkg;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Входящая транспортная упаковка в API расширений: поля таблицы tpkg_in и ее файлы.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpkgInApiDto {
    private Long id;
    private Integer typeId;
    private Integer receiveMethodId;
    private Integer stateId;
    private Integer procErrId;
    private Integer taskId;
    private String dirName;
    private String fileName;
    private String guid;
    private LocalDateTime dateCreate;
    private LocalDateTime dateReceive;
    private String msgSubject;
    private String route;
    /**
     * Lombok does not initialise this list, so it stays null until a caller sets it, not empty.
     */
    private List<TpkgInFileApiDto> tpkgInFileApiDtoList;
}
