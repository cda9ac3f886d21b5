/*
 * Data-access contract for TpkgInFile records. It covers lookups by id, guid, package guid,
 * receipt type and creation time, plus insert, update and delete. It also has entity and DTO reads
 * for one TpkgIn, including a paged DTO read with its count.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.time.LocalDateTime;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.dto.TpkgInFileDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgInFileApiDto;

public interface TpkgInFileRepo {

    TpkgInFile findById(Integer id);

    List<TpkgInFile> findAll();

    List<TpkgInFile> findByGuidTpkg(String guidTpkg);

    /**
     * Rows must be created strictly after the given time.
     */
    List<TpkgInFile> findByGuidTpkgAndFilenameAndDateCreateLaterThan(String guidTpkg, String fileName, LocalDateTime day1);

    List<TpkgInFile> findByGuidTpkgAndReceiptType(String guidTpkg, int receiptTypeId);

    /**
     * Returns the generated id of the new row, not a row count.
     */
    int insert(TpkgInFile obj);

    int update(TpkgInFile obj);

    int deleteById(Integer id);
    int deleteByTpkgInId(Integer tpkgId);
    List<TpkgInFile> findByTpkgInId(Integer tpkgId);

    /** similar to findByTpkgInId, but returns insulated DTO object
     * @param tpkgInId TpkgIn id
     * @return list of insulated DTO objects
     */
    List<TpkgInFileApiDto> getByTpkgInId(Long tpkgInId);

    /**
     * Null when no row matches, because SQL max over no rows yields null.
     */
    Integer findMaxGroupNum(String guidTpkg, Integer receiptType);

    /**
     * Excludes the row with the given guid and keeps only rows of that package and message created
     * after dateCreate.
     */
    List<TpkgInFile> findByNoGuidAndGuidTpkgAndGuidMsgAndDateCreateAfter(String guid, String guidTpkg, String guidMsg, LocalDateTime dateCreate);

    List<TpkgInFile> getInFilesByGuidAndGuidTpkgAndDateCreate(String guid, String guidTpkg, LocalDateTime kvitTime);

    List<TpkgInFile> getIesToGuid(String guid);

    List<TpkgInFile> getKvitMaxTime(String guid, LocalDateTime kvitTime);

    TpkgInFile findByGuid(String guid);

    List<TpkgInFileDto> findDtoByTpkgInId(Integer tpkgInId, Integer pageIndex, Integer pageSize);

    Integer findByTpkgInIdCount(Integer tpkgInId);
}
