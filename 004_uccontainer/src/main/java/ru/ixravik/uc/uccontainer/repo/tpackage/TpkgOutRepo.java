/*
 * Declares the data-access operations for outgoing package records (TpkgOut). They cover lookups
 * by id, package guid, file guid, file name and report id, and guid lists chosen by type, dispatch
 * method, state and a date bound. There is also a filtered, paged search with a count over the
 * same filters, plus insert, update, state change and delete. Several lookups come in forms that
 * return the record itself, an Optional or a List.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javassist.NotFoundException;

import org.springframework.dao.DuplicateKeyException;

import ru.ixravik.uc.uccontainer.exception.TpkgOutInsertException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.TpkgOutDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutApiDto;

public interface TpkgOutRepo {
    List<TpkgOut> findAll();

    List<TpkgOutApiDto> findByParams(String guidTpkg, LocalDateTime dateFrom, LocalDateTime dateTo);

    TpkgOut findById(Integer id);

    /**
     * This overload differs from findById(Integer) only in parameter type: findById(5) calls the
     * Integer form returning TpkgOut, and findById(5L) calls this Optional form.
     */
    Optional<TpkgOut> findById(Long id);

    Optional<TpkgOutApiDto> getById(Long id);

    List<TpkgOut> findByIds(Collection<Integer> ids);

    List<TpkgOut> findByGuidPkg(String guidPkg);

    List<TpkgOut> findListByGuidTpkg(String guidTpkg);

    TpkgOut findByGuidTpkg(String guidTpkg);

    /**
     * DuplicateKeyException is unchecked, so this throws clause records it without forcing callers
     * to catch it.
     */
    Optional<TpkgOut> findOptionalByGuidTpkg(String guidTpkg) throws DuplicateKeyException;

    List<TpkgOut> findByGuid(String guid);

    List<String> getGuidsTpkgOutByDispatchMethod(int dispatchMethod);

    List<String> getGuidsTpkgOutByDispatchMethodAfter(int dispatchMethod, LocalDateTime date);

    List<String> getGuidsTpkgOutByTypeAndDispatchMethod(int type, int dispatchMethod);

    List<String> getGuidsTpkgOutByTypeAndDispatchMethodAfter(int type, int dispatchMethod, LocalDateTime date);

    List<String> getGuidsByStateIdAfter(Integer stateId, LocalDateTime date);

    List<TpkgOut> findByFileNameIgnoreCase(String fileName);

    Integer insert(TpkgOut tpkgOut) throws TpkgOutInsertException;

    int update(TpkgOut tpkgOut);

    void updateState(TpkgOut tpkgOut, TpkgOutStateEnum state);

    int deleteById(Integer id);

    int deleteByIds(Collection<Integer> ids);

    void setTpkgOutRegNumByGUIDTpkg(String guidTpkg, String regNum);

    List<TpkgOut> findByReportId(Long reportId);
    /**
     * NotFoundException here is the checked javassist type, so every caller must catch or declare
     * it.
     */
    String findGuidByReportId(Long reportId) throws NotFoundException;

    List<TpkgOutDto> findByParams(String name, String[] plugins, LocalDateTime dateCreate, String[] packageTypes,
                                  String[] states, Integer pageSize, Integer pageIndex);

    /**
     * Takes the same filters as the paged findByParams, without pageSize and pageIndex.
     */
    Integer findByParamsCount(String name, String[] plugins, LocalDateTime dateCreate, String[] packageTypes, String[] states);

    List<TpkgOut> findAllTa();

    TpkgOut findByGuidTpkgAndTypeAndDispatchMethod(String guidTpkg, int typeId, int dispatchMethodId);
}
