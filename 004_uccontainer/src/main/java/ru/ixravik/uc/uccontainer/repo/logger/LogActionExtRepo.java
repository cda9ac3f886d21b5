/*
 * Declares a repository contract for log action records, with no query logic of its own. Callers
 * insert a record and get its id back, load one by id, and update its state. They can also list
 * records newest first or within a time range, and count records with or without a FilterDto.
 * Paged reads take either a FilterDto with DevExtreme sort and group objects or a UiParams object.
 */
package ru.ixravik.uc.uccontainer.repo.logger;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.dto.FilterDto;
import ru.ixravik.uc.uccontainer.model.dto.LogActionDto;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.FilterKeyDE;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.GroupDE;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.SortDE;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;

@Repository
public interface LogActionExtRepo {

    /**
     * Returns the id assigned to the stored record, so callers can link events to it.
     */
    Long insert(LogActionExt logActionExt);

    Optional<LogActionExt> getById(long id);

    List<LogActionExt> findAllByOrderByIdDesc();

    List<LogActionExt> findAllByOrderByIdDescFiltered(FilterDto filter);

    List<LogActionDto> findAllOrderByIdDescDto();

    List<LogActionDto> findByPluginNameRusDto(String pluginNameRus);

    /**
     * The no-argument count covers every record, while the overload below counts only those that
     * match the given filter.
     */
    Long logActionExtRows();

    Long logActionExtRows(FilterDto filter);

    List<LogActionDto> findAllByIdIsNotAndTsbegBetweenOrderById(long id, LocalDateTime dateFrom, LocalDateTime dateTo);

    int updateState(LogActionExt logActionExt);


    List<LogActionDto> getLogActionDto(Long asLong, Long asLong1, FilterDto filter, List<SortDE> sort);

    /**
     * The skip and take values page the distinct filter keys for the given group.
     */
    List<FilterKeyDE> getFilterKeys(Long skip, Long take, GroupDE group, FilterDto filter);
    List<LogActionDto> getLogActionDtos(Long offset, Long limit, UiParams uiParams);
    List<LogActionExt> getLogActionExt(Long offset, Long limit, UiParams filterParams);
    /**
     * Meant to pair with getLogActionExt using the same filter parameters, so a paged view can
     * show its total.
     */
    Long getLogActionCount(UiParams filterParams);
}
