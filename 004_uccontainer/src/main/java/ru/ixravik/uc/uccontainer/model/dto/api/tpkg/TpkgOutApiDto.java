/*
 * Mirrors one row of tpkg_out for the extension API, adds report data, users with access and the
 * package's files. With @Builder and both constructors, a caller can build it fluently, pass every
 * field to the constructor, or start empty and use setters.
 */
package ru.ixravik.uc.uccontainer.model.dto.api.tpkg;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Исходящая транспортная упаковка в API расширений: поля таблицы tpkg_out, данные отчета, пользователи с доступом и файлы.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TpkgOutApiDto {
    private Integer id;
    private Integer dispatchMethodId;
    private Integer typeId;
    private Integer optId;
    private Integer srcId;
    private Integer stateId;
    private Integer taskId;
    private String pluginId;
    private String pluginVer;
    private String dirName;
    private String fileName;
    private String guidTpkg;
    private String guidPkg;
    private LocalDateTime dateCreate;
    private LocalDateTime dateSend;
    private String msgSubject;
    /**
     * partNum and partCnt are kept as independent Integers; nothing here checks that the part
     * number stays within the count.
     */
    private Integer partNum;
    private Integer partCnt;
    private String pcRoute;
    private String pcRouteAuto;
    private String regNum;
    private LocalDate dateReport;
    private String formCode;
    /**
     * Users with access are plain strings; Lombok leaves both lists null until set.
     */
    private List<String> usersAccess;
    private List<TpkgOutFileApiDto> tpkgOutFileApiDtoList;
}
