/*
 * Declares the queries for outgoing packages. These are a filtered, paged list with a matching
 * count, a list taking only a user id, a lookup by package id, distinct value lists for filter
 * choices, and a UiParams-driven list and count.
 */
package ru.ixravik.uc.uccontainer.repo.tpkg;

import java.time.LocalDateTime;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.TpkgOutDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;

public interface TpkgOutUiRepo {

    /**
     * Unlike the incoming-package variant, dateReceive is a single value. The task, receive-method
     * and type filters are String arrays rather than Integer ids.
     */
    List<TpkgOutDto> findByParams( Long tpkgAccessUserId,
                                   String name, String[] tasks,
                                   LocalDateTime dateReceive , String[] receiveMethods,
                                   String[] types, Integer pageIndex, Integer pageSize);

    /**
     * Counts the rows findByParams returns for the same user id and filters.
     */
    Integer findByParamsCount(Long tpkgAccessUserId, String name, String[] tasks, LocalDateTime dateReceive,
                              String[] receiveMethods, String[] types);

    /**
     * The count without the access filter by user.
     */
    default Integer findByParamsCount(String name, String[] tasks, LocalDateTime dateReceive, String[] receiveMethods,
                                  String[] types) {
        return findByParamsCount(null, name, tasks, dateReceive, receiveMethods, types);
    }

    List<TpkgOutDto> findForSignOnly( Long tpkgAccessUserId);

    TpkgOutDto getById(Integer id);

    /**
     * These distinct lookups take an archived flag in addition to the role flag, as do
     * getTpkgOutDtoList and getCountTpkgOutDto.
     */
    List<String> getDistinctStateName(boolean isNeedFilterByUserRole, boolean archived);

    List<String> getDistinctDispatchMethodName(boolean isNeedFilterByUserRole, boolean archived);

    List<String> getDistinctPackageTypeName(boolean isNeedFilterByUserRole, boolean archived);

    List<String> getDistinctPcRouteName(boolean isNeedFilterByUserRole, boolean archived);

    List<String> getDistinctPluginNameRus(boolean isNeedFilterByUserRole, boolean archived);

    /**
     * Takes neither the role flag nor the archived flag.
     */
    List<String> getDistinctPartCount();

    List<TpkgOutDto> getTpkgOutDtoList(Long skip, Long take, UiParams uiParams, boolean archived);

    Number getCountTpkgOutDto(UiParams uiParams, boolean archived);
}
