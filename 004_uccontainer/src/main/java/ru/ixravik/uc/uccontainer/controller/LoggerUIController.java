/*
 * Exposes the operation journal to the frontend as REST endpoints under the "logger" path. Each
 * handler logs its parameters and passes them to the injected LoggerUIService, returning the
 * service's Result or ResponseEntity unchanged or wrapped in ResultDE. Filter maps from request
 * bodies go through convertListToString and into a new FilterDto whose first argument is always
 * null. The DevExtreme-style "actions" handlers either return group keys or a page of rows, and
 * add a total count only on request. The React-style "operations" and "export" handlers take a
 * UiParams body instead of a filter map. Apart from the service and the static logger, the
 * controller keeps no state between calls.
 */
package ru.ixravik.uc.uccontainer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.LogArchiveFileFormats;
import ru.ixravik.uc.uccontainer.model.Periods;
import ru.ixravik.uc.uccontainer.model.db.logger.LoggerActionExt;
import ru.ixravik.uc.uccontainer.model.dto.FilterDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.ResultDE;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.service.LoggerUIService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * These Swagger annotations place every endpoint of this controller under one tag in the generated
 * API documentation.
 */
@SwaggerDefinition(
        tags = {
                @Tag(name = "Журнал операций (фронтенд)", description = "Журналирование операций")
        }
)
@Api(
        value = "Журнал операций (фронтенд)",
        tags = {"Журнал операций (фронтенд)"}
)

/**
 * Контроллер для вызова методов работы с журналом операций для загрузки на фронтенд.
 */
@RestController
@RequestMapping("logger")
public class LoggerUIController {

    // Read endpoints log at debug level, while export and archive endpoints log at info level, so
    // those show up with default settings.
    private static final Logger log = LoggerFactory.getLogger(LoggerUIController.class);

    // The only collaborator, set once through the constructor and shared by all requests.
    private final LoggerUIService loggerUIService;

    @Autowired
    public LoggerUIController(LoggerUIService loggerUIService) {
        this.loggerUIService = loggerUIService;
    }

    @ApiOperation(value = "Список операций из справочника операций", notes = "Возврат списка операций", response = Result.class)
    @GetMapping("ref-actions")
    public Result getLogActions(@RequestParam(name = "pluginId", required = false) String pluginId) {
        log.debug("GET logger/ref-actions: pluginId={}", pluginId);
        return loggerUIService.getLoggerActions(pluginId);
    }

    @ApiOperation(value = "Обновление операции в справочнике операций")
    @PostMapping("ref-actions")
    public Result putLoggerActions(@RequestParam("loggerActionExt") LoggerActionExt loggerActionExt) {
        log.debug("POST logger/ref-actions: loggerActionExt={}", loggerActionExt);
        return loggerUIService.putLoggerAction(loggerActionExt);
    }

    /**
     * DevExtreme-формат, GET
     * @param pluginId - идентификатор плагина (или ВБД)
     * @param skip - сколько записей пропустить
     * @param take - сколько записей взять
     * @param requireTotalCount - флаг, по которому возвращается и общее количество записей
     * @param sort - сортировка
     * @param group - поле, по которому нужно распределить данные на группы
     * @param filter - фильтр (только логируется)
     * @param mapFilter - фильтр из тела запроса
     * @return выборка или ошибка
     * @throws JsonProcessingException
     */
    @ApiOperation(value = "Журнал операций по идентификатору расширения", notes = "Возврат списка операций по идентификатору расширения", response = Result.class)
    @GetMapping("actions")
    public Result getActionsByPluginId(
            @RequestParam (name = "pluginId", required = false) String pluginId,
            @RequestParam (name = "skip", required = false, defaultValue = "0") Long skip,
            @RequestParam (name = "take", required = false, defaultValue = "100") Long take,
            @RequestParam (name = "requireTotalCount", required = false) Boolean requireTotalCount,
            @RequestParam (name = "sort", required = false) String sort,
            @RequestParam (name = "group", required = false) String group,
            @RequestParam (name = "filter", required = false) String filter,
            @RequestBody (required = false) Map<String, List<String>> mapFilter
    ) throws JsonProcessingException {
        // The filter query parameter is only written to the log; the filtering that is applied
        // comes from the mapFilter body.
        log.debug("GET logger/actions: pluginId={}, skip={}, take={}, requireTotalCount={}, sort={}, group={}, filter={}",
                pluginId, skip, take, requireTotalCount, sort, group, filter);
        // When group is present, the handler returns grouped keys instead of rows, so pluginId,
        // sort and requireTotalCount have no effect on this path.
        if (group != null) {
            ResultDE result = loggerUIService.getFilterKeys(skip, take, group, new FilterDto(null, loggerUIService.convertListToString(mapFilter)));
            log.debug("Get getFilterKeys end.");
            return result;
        }
        // skip and take default to 0 and 100, so a bare request asks the service for the first 100
        // records.
        Result resultMY = loggerUIService.getLog(
                pluginId, skip, take, new FilterDto(null, loggerUIService.convertListToString(mapFilter)), sort);
        // The service result is wrapped in ResultDE so that the DevExtreme-style response can also
        // carry a total count.
        ResultDE result = new ResultDE(resultMY);
        // Comparing with null first avoids unboxing a missing Boolean; an absent flag means no
        // count is returned.
        if (requireTotalCount != null && requireTotalCount){
            // The count gets only the filter and not pluginId or paging, and the body map is
            // converted a second time into a new FilterDto. The returned number is narrowed with
            // intValue for setTotalCount.
            result.setTotalCount(loggerUIService.getCountLog(new FilterDto(null, loggerUIService.convertListToString(mapFilter))).intValue());
        }
        log.debug("Get logger/actions end.");
        return result;
    }

    /**
     * DevExtreme-формат, POST
     * @param pluginId - идентификатор плагина (или ВБД)
     * @param skip - сколько записей пропустить
     * @param take - сколько записей взять
     * @param requireTotalCount - флаг, по которому возвращается и общее количество записей
     * @param sort - сортировка
     * @param group - поле, по которому нужно распределить данные на группы
     * @param filter - фильтр (только логируется)
     * @param mapFilter - фильтр из тела запроса
     * @return выборка или ошибка
     * @throws JsonProcessingException
     */
    @ApiOperation(value = "Журнал операций по идентификатору расширения", notes = "Возврат списка операций по идентификатору расширения", response = Result.class)
    @PostMapping("actions")
    public Result getActions(
            @RequestParam (name = "pluginId", required = false) String pluginId,
            @RequestParam (name = "skip", required = false, defaultValue = "0") Long skip,
            @RequestParam (name = "take", required = false, defaultValue = "100") Long take,
            @RequestParam (name = "requireTotalCount", required = false) Boolean requireTotalCount,
            @RequestParam (name = "sort", required = false) String sort,
            @RequestParam (name = "group", required = false) String group,
            @RequestParam (name = "filter", required = false) String filter,
            @RequestBody (required = false) Map<String, List<String>> mapFilter
    ) throws JsonProcessingException {
        log.debug("POST logger/actions: pluginId={}, skip={}, take={}, requireTotalCount={}, sort={}, group={}, filter={}",
                pluginId, skip, take, requireTotalCount, sort, group, filter);
        // Unlike the GET variant, this handler also logs the body filter map, which is the usual
        // place for a POST client to send it.
        log.debug("mapFilter: {}", mapFilter);
        // Same rule as the GET handler: a group parameter switches the response to group keys and
        // skips the row query.
        if (group != null) {
            ResultDE result = loggerUIService.getFilterKeys(skip, take, group, new FilterDto(null, loggerUIService.convertListToString(mapFilter)));
            log.debug("Get getFilterKeys end.");
            return result;
        }
        // Paging and sorting are passed through unchanged. For example, skip=200 and take=50 ask
        // the service for the 50 records after the first 200.
        Result resultMY = loggerUIService.getLog(
                pluginId, skip, take, new FilterDto(null, loggerUIService.convertListToString(mapFilter)), sort);
        ResultDE result = new ResultDE(resultMY);
        // The total count is computed only when the client sends requireTotalCount=true.
        if (requireTotalCount != null && requireTotalCount){
            result.setTotalCount(loggerUIService.getCountLog(new FilterDto(null, loggerUIService.convertListToString(mapFilter))).intValue());
        }
        log.debug("Get logger/actions end.");
        return result;
    }

    @ApiOperation(value = "Журнал операций по идентификатору расширения", notes = "Возврат списка операций по идентификатору расширения", response = Result.class)
    @GetMapping("log")
    public Result getLogByPluginId(@RequestParam(name = "pluginId", required = false) String pluginId) {
        log.debug("GET logger/actions: pluginId={}",
                pluginId);
        // The single-argument getLog receives no paging, sort or filter, so whatever limits apply
        // come from the service.
        Result result = loggerUIService.getLog(pluginId);
        log.debug("Get logger/actions end.");
        return result;
    }

    @ApiOperation(value = "Экспорт журнала операций в файл с учетом фильтра. Сетевая версия.")
    @PutMapping("export-net")
    public ResponseEntity<Object> exportFilteredNet(
            @RequestParam(name = "fileFormat") LogArchiveFileFormats fileFormat,
            @RequestParam(name = "fileName") String fileName,
            @RequestBody(required = false) Map<String, List<String>> mapFilter) {
        log.info("PUT logger/export-net: fileFormat={}, fileName={}, mapFilter={}", fileFormat, fileName, mapFilter);

        // The service builds the whole HTTP response, and the controller returns it as is. A
        // missing body map is still passed to convertListToString.
        return loggerUIService.exportNet(fileFormat, fileName,
                new FilterDto(null, loggerUIService.convertListToString(mapFilter)));
    }

    @ApiOperation(value = "Ручная архивация и удаление данных из журнала событий.")
    @GetMapping("archive-clean-manual")
    public Result archiveCleanManual(
            @RequestParam(name = "archive") boolean archive,
            @RequestParam(name = "dateBegin", required = false) @DateTimeFormat(pattern="dd.MM.yyyy") LocalDate dateBegin,
            @RequestParam(name = "dateEnd") @DateTimeFormat(pattern="dd.MM.yyyy") LocalDate dateEnd,
            @RequestParam(name = "fileName") String fileName,
            @RequestParam(name = "directory") String directory) {
        // dateBegin may be null and dateEnd is required, so the service gets an open start with a
        // fixed end when no begin date is sent.
        log.info("GET logger/archive-clean-manual: archive={}, dateBegin={}, dateEnd={}, fileName={}, directory={}",
                archive, dateBegin, dateEnd, fileName, directory);
        // Only directory goes through MyFileUtils.decodeResponse before being handed on; fileName
        // is passed as received.
        return loggerUIService.manualArchiveAndClean(
                archive, dateBegin, dateEnd, fileName, MyFileUtils.decodeResponse(directory));
    }

    @ApiOperation(value = "Ручная архивация и удаление данных из журнала событий. Сетевая версия.")
    @GetMapping("archive-clean-manual-net")
    public ResponseEntity<Object> archiveCleanManualNet(
            @RequestParam(name = "archive") boolean archive,
            @RequestParam(name = "dateBegin", required = false) @DateTimeFormat(pattern="dd.MM.yyyy") LocalDate dateBegin,
            @RequestParam(name = "dateEnd") @DateTimeFormat(pattern="dd.MM.yyyy") LocalDate dateEnd,
            @RequestParam(name = "fileName", required = false) String fileName) {
        // This network variant takes no directory and makes fileName optional, and the service
        // returns the HTTP response directly.
        log.info("GET logger/archive-clean-manual-net: archive={}, dateBegin={}, dateEnd={}, fileName={}",
                archive, dateBegin, dateEnd, fileName);
        return loggerUIService.manualArchiveAndCleanNet(archive, dateBegin, dateEnd, fileName);
    }

    @ApiOperation(value = "Настройка автоматического архивирования и удаления данных из журнала событий.")
    @PostMapping("archive-auto-settings")
    public Result archiveCleanAuto(
            @RequestParam(name = "archive") boolean archive,
            @RequestParam(name = "period") Periods period,
            @RequestParam(name = "directory", required = false) String directory) {
        // directory is optional, so a null directory can reach setArchiveAndCleanAuto together
        // with archive and period.
        log.info("POST logger/archive-auto-settings: archive={}, period={}, directory={}",
                archive, period, directory);
        return loggerUIService.setArchiveAndCleanAuto(archive, period, directory);
    }

    @ApiOperation(value = "Получение настроек автоматического архивирования")
    @GetMapping("archive-auto-settings")
    public Result archiveAutoSettings() {
        // Returns the automatic archiving settings exactly as the service provides them, with no
        // parameters.
        return loggerUIService.getArchiveAutoSettings();
    }

    @ApiOperation(value = "Получение фильтров журнала операций")
    @GetMapping("filters")
    public Result getFiltersValue() {
        // Returns the available journal filter values from the service, with no parameters.
        return loggerUIService.getLoggerFilters();
    }

    @ApiOperation(value = "Журнал операций", notes = "Возвращает список операций (React)", response = Result.class)
    @PutMapping("operations")
    public Result getOperations(
            @RequestParam (name = "skip", required = false) Long skip,
            @RequestParam (name = "take", required = false) Long take,
            @RequestParam (name = "requireTotalCount", required = false) Boolean requireTotalCount,
            @RequestBody (required = false) UiParams uiParams) {
        // Unlike the "actions" handlers, skip and take have no defaults here, so either one can
        // reach getOperations as null.
        log.debug("put logger/operations skip:{}, take:{}, requireTotalCount:{}, uiParams:{}", skip, take, requireTotalCount, uiParams);
        // The rows come from UiParams instead of a FilterDto, and they are wrapped in ResultDE for
        // the total count.
        ResultDE result = new ResultDE(loggerUIService.getOperations(skip, take, uiParams));
        if (requireTotalCount != null && requireTotalCount){
            // The count is computed from the same UiParams as the rows, without skip and take, so
            // it reflects the whole filtered set.
            result.setTotalCount(loggerUIService.getCountOperations(uiParams).intValue());
        }
        return result;
    }


    @ApiOperation(value = "Экспорт журнала операций в файл с учетом фильтра.", notes = "Экспорт журнала операций в файл с учетом фильтра (React)")
    @PutMapping("export")
    public ResponseEntity<Object> exportFiltered(
            @RequestParam(name = "fileFormat") LogArchiveFileFormats fileFormat,
            @RequestParam(name = "fileName") String fileName,
            @RequestBody(required = false) UiParams uiParams) {
        log.info("PUT logger/export: fileFormat={}, fileName={}, uiParams={}", fileFormat, fileName, uiParams);
        // The React export takes its filter from UiParams, and the service builds the file
        // response that is returned.
        return loggerUIService.exportFiltered(fileFormat, fileName, uiParams);
    }

}
