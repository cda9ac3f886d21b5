/*
 * Declares the journal's user-interface operations. These cover reading action types and log
 * entries with paging, filtering and sorting; counting entries; exporting them to a directory or
 * in an HTTP response; and archiving old entries with cleanup, automatically by period, after
 * start, on a schedule, or manually for a date range.
 */
package ru.ixravik.uc.uccontainer.service;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import org.springframework.http.ResponseEntity;
import ru.ixravik.uc.uccontainer.model.LogArchiveFileFormats;
import ru.ixravik.uc.uccontainer.model.Periods;
import ru.ixravik.uc.uccontainer.model.db.logger.LoggerActionExt;
import ru.ixravik.uc.uccontainer.model.dto.FilterDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.ResultDE;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;

public interface LoggerUIService {

    Result getLoggerActions(String pluginId);

    Result putLoggerAction(LoggerActionExt loggerActionExt);

    Result getLog(String pluginId);

    /**
     * offset and pageSize page through the log; the filtered overload also takes a sort
     * expression.
     */
    Result getLog(String pluginId, Long offset, Long pageSize) throws JsonProcessingException;

    Result getLog(String pluginId, Long offset, Long pageSize, FilterDto filterDto, String sort) throws JsonProcessingException;

    /**
     * skip, take and group feed a filter-key lookup whose answer is a ResultDE rather than a
     * Result.
     */
    ResultDE getFilterKeys(Long skip, Long take, String group, FilterDto filterDto) throws JsonProcessingException;

    /**
     * Turns each list of filter values into a single string under the same key.
     */
    Map<String, String> convertListToString(Map<String,List<String>> filterMapList);

    Result getLoggerFilters();

    Result getOperations(Long skip , Long take, UiParams uiParams);

    Long getCountOperations(UiParams uiParams);

    ResponseEntity<Object> exportFiltered(LogArchiveFileFormats fileFormat, String fileName, UiParams uiParams);

    Result export(LogArchiveFileFormats fileFormat, String fileName, String directory, FilterDto filterDto);

    /**
     * The Net variants return the file in a ResponseEntity, while their counterparts take a
     * directory and return a Result.
     */
    ResponseEntity<Object> exportNet(LogArchiveFileFormats fileFormat, String fileName, FilterDto filterDto);

    Result setArchiveAndCleanAuto(boolean archive, Periods period, String directory);

    void archiveLogAfterAppStart();

    void periodicalArchiveLog();

    Result manualArchiveAndClean(boolean archive, LocalDate dateBegin, LocalDate dateEnd, String fileName, String directory);

    ResponseEntity<Object> manualArchiveAndCleanNet(boolean archive, LocalDate dateBegin, LocalDate dateEnd, String fileName);

    /**
     * operId identifies a journal operation, and dateEndTime bounds the range with a time of day,
     * unlike the date-only manual variants.
     */
    Result archiveAndClean(long operId, boolean archive, LocalDate dateBegin, LocalDateTime dateEndTime, String fileName, String directory);

    Result getArchiveAutoSettings();

    Result testFill(int count);

    Long getCountLog(FilterDto filterDto);

    Long getCountLog(String pluginId);
}
