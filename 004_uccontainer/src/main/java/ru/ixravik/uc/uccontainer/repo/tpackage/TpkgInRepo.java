/*
 * Declares the persistence operations on incoming packages (TpkgIn): single and list lookups by
 * id, guid, file name and linked outgoing-package guid, plus insert, update, deletes and two kinds
 * of filtered search. TpkgInRepoJdbc implements it over plain SQL and hands the paged search to a
 * separate UI repository.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.dto.TpkgInDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgInApiDto;

public interface TpkgInRepo {

    TpkgIn findById(Integer id);

    List<TpkgIn> findByGuid(String guid);

    /**
     * In the JDBC implementation this is true exactly when findByGuid returns no rows; guid is not
     * assumed unique, since lookups by guid return lists.
     */
    boolean isNewGuid(String guid);

    List<TpkgIn> findAll();

    /**
     * Returns the generated id of the new row, not a row count, unlike update and the deletes.
     */
    int insert(TpkgIn tpkgIn);

    int update(TpkgIn tpkgIn);

    int deleteById(Integer id);

    /**
     * The id here identifies a tpkg_in_file row; the package that row points to is the one
     * deleted.
     */
    int deleteByTpkgInFileId(Integer id);

    int deleteByIds(Collection<Integer> ids);

    List<TpkgIn> findByFileName(String fileName);

    public boolean existsByFileName(String fileName);

    public boolean existsByFileName2(String fileName);

    List<TpkgIn> findByFileNames(List<String> fileNames);

    public List<TpkgIn> findByGuidAndTypeAndReceiveMethod(String guid, int typeId, int receiveMethodId);

    List<TpkgIn> findByGuidTpkgOut(String guidTpkg);

    List<TpkgIn> findValidAndNonArchivedByGuidTpkgOut(String guidTpkg);

    List<TpkgIn> findArchivedByGuidTpkgOut(String guidTpkg);

    /**
     * Optional filters: a null argument, or a blank route, drops that condition; results come back
     * as API DTOs rather than entities.
     */
    List<TpkgInApiDto> findByParams(LocalDateTime dateCreateFrom,
                                    LocalDateTime dateCreateTo,
                                    Integer typeId,
                                    Integer receiveMethodId,
                                    Integer stateId,
                                    Integer taskId,
                                    String route);

    List<String> getGuidsByTypeId(int typeId);

    List<String> getGuidsByTypeIdCreateAfter(int typeId, LocalDateTime dateCreateAfter);

    /**
     * Returns null when no row has the id, in the shown implementation.
     */
    TpkgInApiDto getById(Integer id);

    /**
     * Paged registry search; pageIndex and pageSize select the page, and findByParamsCount gives
     * the total for the same filters.
     */
    List<TpkgInDto> findByParams(String name, LocalDateTime[] dateReceive, Integer[] tasks, Integer[] receiveMethods,
                                 Integer[] types, Integer[] states, Integer pageIndex, Integer pageSize);

    Integer findByParamsCount(String name, LocalDateTime[] dateReceive, Integer[] tasks, Integer[] receiveMethods,
                              Integer[] types, Integer[] states);
}
