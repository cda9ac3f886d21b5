package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.Collection;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.dto.TpkgOutFileDto;

/**
 * Contract for the tpkg_out_file rows. Lookups by id return null when nothing matches, and list
 * lookups return an empty list.
 */
public interface TpkgOutFileRepo {
    List<TpkgOutFile> findAll();

    /**
     * Поиск по фильтрам
     * @param tpkgId идентификатор транспортного пакета, может отсутствовать
     * @param pageSize размер страницы
     * @param pageIndex номер страницы
     * @return набор записей
     */
    List<TpkgOutFileDto> findByParams(Integer tpkgId, Integer pageSize,Integer pageIndex);
    /**
     * Counts what findByParams returns for the same tpkgId across all pages. A null tpkgId counts
     * every file.
     */
    Integer findByParamsCount(Integer tpkgId);
    TpkgOutFile findById(Integer id);
    List<TpkgOutFile> findByTpkgOutId(Integer tpkgId);
    List<TpkgOutFile> findByGuid(String guid);
    List<TpkgOutFile> findByGuidIgnoreCase(String guid);
    /**
     * Returns the database-generated id of the new row.
     */
    Integer insert(TpkgOutFile obj);
    int update(TpkgOutFile tpkgOutFile);
    int deleteById(Integer id);
    int deleteByTpkgOutId(Integer tpkgId);
    int deleteByGuids(Collection<String> guids);
    List<String> findFileNamesByParams(Integer tpkgId, Integer pageSize, Integer pageIndex);
    TpkgOutFile findByGuidAndFileName(String guid, String fileName);
    List<TpkgOutFile> findByFileNameIgnoreCase(String fileName);

    List<TpkgOutFile> findByGuidTpkgAndGuid(String guidTpkg, String guid);

    /*Получаем вложения на подтв. тпа в формате  Отчет на ЭС*/
    List<TpkgOutFile> getReportToGuid(String guid);

    List<TpkgOutFile> findOesByTpkgOutId(Integer tpkgOutId);

    List<TpkgOutFile> findOesByGuidTpkg(String guidPkg);
}
