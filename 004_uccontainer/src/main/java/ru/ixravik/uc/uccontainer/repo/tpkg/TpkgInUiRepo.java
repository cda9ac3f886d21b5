/*
 * Declares the queries behind the incoming-package screen. These are a filtered list and count
 * with an optional user id, distinct value lists for filter choices, and a UiParams-driven list
 * with its count.
 */
package ru.ixravik.uc.uccontainer.repo.tpkg;

import java.time.LocalDateTime;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.TpkgInDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;

public interface TpkgInUiRepo {

    /**
     * In the implementation, dateReceive holds an inclusive from bound and to bound, and null or
     * empty filter arrays add no condition. pageIndex counts from 1, and a null pageIndex returns
     * all rows.
     */
    List<TpkgInDto> findByParams(Long tpkgAccessUserId, String name, LocalDateTime[] dateReceive, Integer[] tasks, Integer[] receiveMethods, Integer[] types, Integer[] states, Integer pageIndex, Integer pageSize);

    /**
     * Counts the rows findByParams returns for the same user id and filters.
     */
    Integer findByParamsCount(Long tpkgAccessUserId, String name, LocalDateTime[] dateReceive, Integer[] tasks, Integer[] receiveMethods, Integer[] types, Integer[] states);

    /**
     * The count without the access filter by user.
     */
    default Integer findByParamsCount(String name, LocalDateTime[] dateReceive, Integer[] tasks, Integer[] receiveMethods, Integer[] types, Integer[] states) {
        // The implementation appends no access clause when the user id is null.
        return findByParamsCount(null, name, dateReceive, tasks, receiveMethods, types, states);
    }

    List<String> getDistinctStateName(boolean isNeedFilterByUserRole);

    List<String> getDistinctCodeEs(boolean isNeedFilterByUserRole);

    List<String> getDistinctReceiveMethodName(boolean isNeedFilterByUserRole);

    List<String> getDistinctTypeName(boolean isNeedFilterByUserRole);

    List<String> getDistinctPluginNameRus(boolean isNeedFilterByUserRole);

    List<TpkgInDto> getTpkgInDtoList(Long skip, Long take, UiParams uiParams);

    Number getCountTpkgInDto(UiParams uiParams);
}
