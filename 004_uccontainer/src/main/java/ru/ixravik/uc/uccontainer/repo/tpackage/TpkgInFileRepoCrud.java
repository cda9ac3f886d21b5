/*
 * CRUD repository for TpkgInFile rows with Integer ids, adding a bulk delete and lookups by
 * package id or by guidTpkg, file name and creation time.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;

public interface TpkgInFileRepoCrud extends CrudRepository<TpkgInFile, Integer> {

    @Modifying
    @Query("DELETE FROM TpkgInFile tif WHERE tif.tpkgId = :tpkgInId")
    public void deleteByTpkgInId(@Param("tpkgInId") Integer tpkgInId);

    /**
     * The file name is compared case-insensitively, and the date must be strictly later. For
     * example, "A.XML" matches "a.xml", but a row created exactly at dateCreate is excluded.
     */
    @Query("SELECT tif FROM TpkgInFile tif WHERE tif.guidTpkg = :guidTpkg AND LOWER(tif.fileName) = LOWER(:fileName) AND tif.dateCreate > :dateCreate")
    public List<TpkgInFile> findByGuidTpkgAndFilenameAndDateCreateLaterThan(@Param("guidTpkg") String guidTpkg,
                                                                             @Param("fileName") String filename,
                                                                             @Param("dateCreate") LocalDateTime dateCreate);

    /**
     * The parameter is named tpkgInId, but it is matched against the tpkgId property.
     */
    @Query("SELECT tif FROM TpkgInFile tif WHERE tif.tpkgId = :tpkgInId")
    public List<TpkgInFile> findByTpkgInId(@Param("tpkgInId") Integer tpkgInId);

}
