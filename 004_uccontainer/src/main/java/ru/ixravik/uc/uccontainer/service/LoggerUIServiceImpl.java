/*
 * Backs the UI for the operations log: it reads log actions through the repositories (plain,
 * paged, filtered, grouped and counted), exports them to xlsx or csv files, and archives or
 * deletes old entries. Exports check that the file name stays inside the target directory, load
 * the rows, write the file and report a Result whose code is 0 on success and 1 on failure; the
 * methods that return a ResponseEntity write into a new temporary directory and send the file
 * back. Archiving runs either on demand or from a periodic task. That task's ScheduledFuture is
 * created after construction from the stored settings and is replaced when the settings are saved.
 * One archive run starts an action record through loggerAPIService, writes the matching actions to
 * csv, zips it, deletes the rows and ends the action with a state.
 */
package ru.ixravik.uc.uccontainer.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.PeriodicTrigger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.exception.ExportToCsvException;
import ru.ixravik.uc.uccontainer.exception.ExportToXslException;
import ru.ixravik.uc.uccontainer.model.LogArchiveFileFormats;
import ru.ixravik.uc.uccontainer.model.LogEventDto;
import ru.ixravik.uc.uccontainer.model.Periods;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionState;
import ru.ixravik.uc.uccontainer.model.db.logger.LogArchSettings;
import ru.ixravik.uc.uccontainer.model.db.logger.LogEventExt;
import ru.ixravik.uc.uccontainer.model.db.logger.LogEventState;
import ru.ixravik.uc.uccontainer.model.db.logger.LoggerActionExt;
import ru.ixravik.uc.uccontainer.model.dto.ArchiveSettingsDto;
import ru.ixravik.uc.uccontainer.model.dto.FilterDto;
import ru.ixravik.uc.uccontainer.model.dto.LogActionDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.ResultDE;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.FilterKeyDE;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.GroupDE;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.SortDE;
import ru.ixravik.uc.uccontainer.model.dto.logger.LoggerFilter;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.repo.logger.LogActionExtRepo;
import ru.ixravik.uc.uccontainer.repo.logger.LogActionExtRepository;
import ru.ixravik.uc.uccontainer.repo.logger.LogActionStateRepository;
import ru.ixravik.uc.uccontainer.repo.logger.LogArchSettingsRepository;
import ru.ixravik.uc.uccontainer.repo.logger.LogEventExtRepository;
import ru.ixravik.uc.uccontainer.repo.logger.LogEventStateRepository;
import ru.ixravik.uc.uccontainer.repo.logger.LoggerActionExtRepository;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.LoggerUtils;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;

/**
 * Сервис для взаимодействи UI с Logger
 *
 */
@Service
public class LoggerUIServiceImpl implements LoggerUIService {

    private static final Logger log = LoggerFactory.getLogger(LoggerUIServiceImpl.class);
    /**
     * Message returned with code 1 by both export paths when the format or the file name is null.
     */
    private static final String NO_FILE_NAME = "Тип файла или имя не указано! Экспорт не может быть выполнен.";
    private static final String EXPORT_DATA_TO_XLS_ERROR = "Ошибка при экспорте в xls файл.";
    private static final String EXPORT_DATA_TO_XLSX_ERROR = "Ошибка при экспорте в xlsx файл.";
    private static final String EXPORT_DATA_TO_CSV_ERROR = "Ошибка при экспорте в csv файл.";

    /**
     * Key into the style map built by createStyles, read back by writeEventRow for event
     * timestamps.
     */
    private static final String DATE_TIME_STYLE = "date_time_style";

    private final LoggerActionExtRepository loggerActionExtRepository;
    private final LogActionExtRepository logActionExtRepository;
    /**
     * Serves the DTO, paged, grouped and filtered queries; logActionExtRepository is used for the
     * distinct filter values and for deleting rows.
     */
    private final LogActionExtRepo logActionExtRepo;
    private final LogActionStateRepository logActionStateRepository;
    private final LogEventExtRepository logEventExtRepository;
    private final LogEventStateRepository logEventStateRepository;
    private final LogArchSettingsRepository logArchSettingsRepository;
    private final LoggerAPIService loggerAPIService;
    private final ThreadPoolTaskScheduler threadPoolTaskScheduler;

    /**
     * Handle of the periodic archive task. It stays null until scheduleRunnableWithCronTrigger
     * runs after construction, and restartScheduledFuture replaces it when the settings change.
     */
    private ScheduledFuture scheduledFuture;


    @Autowired
    public LoggerUIServiceImpl(LoggerActionExtRepository loggerActionExtRepository,
                               LogActionExtRepository logActionExtRepository,
                               LogActionExtRepo logActionExtRepo,
                               LogActionStateRepository logActionStateRepository,
                               LogEventExtRepository logEventExtRepository,
                               LogEventStateRepository logEventStateRepository,
                               LogArchSettingsRepository logArchSettingsRepository,
                               LoggerAPIService loggerAPIService, ThreadPoolTaskScheduler threadPoolTaskScheduler) {
        this.loggerActionExtRepository = loggerActionExtRepository;
        this.logActionExtRepository = logActionExtRepository;
        this.logActionExtRepo = logActionExtRepo;
        this.logActionStateRepository = logActionStateRepository;
        this.logEventExtRepository = logEventExtRepository;
        this.logEventStateRepository = logEventStateRepository;
        this.logArchSettingsRepository = logArchSettingsRepository;
        this.loggerAPIService = loggerAPIService;
        this.threadPoolTaskScheduler = threadPoolTaskScheduler;
        // With this policy, a cancelled task is taken out of the scheduler queue.
        // restartScheduledFuture checks this flag and cancels nothing without it.
        this.threadPoolTaskScheduler.setRemoveOnCancelPolicy(true);
    }

    /**
     * Получить список действий плагина для расшифровки журнала
     */
    @Override
    public Result getLoggerActions(String pluginId) {

        // A null plugin id means no plugin filter: every stored decoding action is returned.
        if (pluginId == null)
            return new Result(0, "", loggerActionExtRepository.findAll());

        return new Result(0, "", loggerActionExtRepository.findByPluginId(pluginId));
    }

    /**
     * Добавить запись в действий плагина для расшифровки журнала
     */
    @Override
    public Result putLoggerAction(LoggerActionExt loggerActionExt) {
        // Whatever save returns is wrapped in the Result, so the caller gets the stored entity
        // back.
        return new Result(0, "", loggerActionExtRepository.save(loggerActionExt));
    }

    /**
     * Получить журнал действий
     */
    @Override
    public Result getLog(String pluginId) {

        List<LogActionDto> list;

        // The list can come back null; only the logged count treats null as 0, and the null is
        // returned as it is.
        if (pluginId == null) {
            list = logActionExtRepo.findAllOrderByIdDescDto();
            int listsize = (list == null) ? 0 : list.size();
            log.info("data selected, number of operations:{}", listsize);
        } else {
            list = logActionExtRepo.findByPluginNameRusDto(pluginId);
            int listsize = (list == null) ? 0 : list.size();
            log.info("data selected, number of operations:{}", listsize);
        }

        return new Result(0, "", list);
    }

    @Override
    public Result getLog(String pluginId, Long offset, Long pageSize) throws JsonProcessingException {

        // Same as the filtered overload with no filter and no sort.
        return getLog(pluginId, offset, pageSize, null, null);
    }

    /**
     * Получить журнал действий с фильтром
     */
    @Override
    public Result getLog(String pluginId, Long offset, Long pageSize, FilterDto filterDto, String sort) throws JsonProcessingException {

        long startAt = System.currentTimeMillis();

        // The sort is parsed and normalised before either branch runs, so bad JSON fails with
        // JsonProcessingException even when pluginId is given.
        List<SortDE> sortDEList = jsonToSortDEList(sort);

        List<LogActionDto> list;

        if (pluginId == null) {

            list = logActionExtRepo.getLogActionDto(offset, pageSize, filterDto, sortDEList);
            long listsize = (list == null) ? 0 : list.size();
            log.info("data selected, number of operations:{}, time: {}ms", listsize, System.currentTimeMillis() - startAt);
        } else {
            // With a plugin id, offset, pageSize, filterDto and sort are all ignored and the whole
            // list for that plugin is returned.
            list = logActionExtRepo.findByPluginNameRusDto(pluginId);
            long listsize = (list == null) ? 0 : list.size();
            log.info("pluginId ={}, data selected, number of operations:{}, time: {}ms", pluginId, listsize, System.currentTimeMillis() - startAt);
        }

        return new Result(0, "", list);
    }

    /**
     * Parses the sort JSON through LoggerUtils and edits the parsed entries in place. A null or
     * empty list is returned unchanged. Any selector that contains STATENAME, in any case, is
     * replaced by the bare "STATENAME". For example, "logActionState.stateName" becomes
     * "STATENAME".
     */
    private List<SortDE> jsonToSortDEList(String sortJson) throws JsonProcessingException {
        List<SortDE> sortDEList = LoggerUtils.jsonToSortDEList(sortJson);

        if (sortDEList == null || sortDEList.isEmpty()) return sortDEList;

        //любой селектор, содержащий statename, сводим к STATENAME
        sortDEList.forEach(sortDE -> {
            if (sortDE.getSelector().toUpperCase().contains("STATENAME")) {
                sortDE.setSelector("STATENAME");
            }
        });
        return sortDEList;
    }

    /**
     * Получить ключи для построение групп, отображения фильтра и подбора значений для фильтрации данных
     */
    @Override
    public ResultDE getFilterKeys(Long skip, Long take, String group, FilterDto filterDto) throws JsonProcessingException {

        // Besides parsing, this drops filter entries on the grouped fields from filterDto, so the
        // caller's filter map is changed before the query runs.
        List<GroupDE> groupDEList = jsonToGroupDEList(group, filterDto);

        // With no grouping there is nothing to list, so the reply is an empty list with a total of
        // 0.
        if (groupDEList == null || groupDEList.isEmpty()) {
            return new ResultDE(0, "", new ArrayList<>(), 0);
        }

        int level = 0;
        GroupDE groupDE = groupDEList.get(level);
        // Only the first group level is queried here; deeper levels are filled in by
        // setFilterKeyDEItems.
        List<FilterKeyDE> filterKeyDES = logActionExtRepo.getFilterKeys(skip, take, groupDE, filterDto);
        if (groupDE.getIsExpanded()) {
            // A null map filter is replaced by an empty map so the recursion always has a base map
            // to copy.
            setFilterKeyDEItems(skip, take, groupDEList, filterKeyDES, level, (filterDto.getMapFilter()!=null?filterDto.getMapFilter():new HashMap<>()));
        }
        // The reported total is the number of top-level keys only, not the nested items.
        return new ResultDE(0, "", filterKeyDES, filterKeyDES.size());

    }

    @Override
    public Map<String, String> convertListToString(Map<String,List<String>> filterMapList) {
        // Null input gives null output; an empty map gives an empty map.
        if (filterMapList==null) return null;
        Map<String, String> result = new HashMap<>();

        filterMapList.forEach((key, values) -> {
            //если строка для глобального фильтра, то берем первое значение массива, все остальное игнорируем
            if (key.startsWith("search")) {
                // Keys starting with "search" keep only their first value. An empty or null list
                // leaves the key out of the result.
                if(values != null && values.size() > 0) result.put(key, values.get(0));
            }
            else {
                //если строка не для глобального фильтра, то преобразуем строку в вид "'значение1','значение2'"
                StringBuffer stringBuffer = new StringBuffer();
                values.forEach(value -> {
                    if (value != null) {
                        stringBuffer.append("'").append(value.replace("'", "''")).append("',");
                    }
                    else stringBuffer.append( "null,");
                });
                // Removes the trailing comma. When the value list is empty the buffer stays empty
                // and the key maps to "".
                if (stringBuffer.lastIndexOf(",")>0) stringBuffer.deleteCharAt(stringBuffer.lastIndexOf(","));
                result.put(key, stringBuffer.toString());
            }
        });

        return result;
    }

    @Override
    public Result getLoggerFilters() {

        // Collects the distinct sources, action names and state names the UI offers as filter
        // choices.
        LoggerFilter loggerFilter = new LoggerFilter();
        loggerFilter.setSources(logActionExtRepository.getDistinctPluginNameRus());
        loggerFilter.setActions(logActionExtRepository.getDistinctActionNames());
        loggerFilter.setStates(logActionExtRepository.getDistinctStateNames());

        return new Result(0, "данные получены", loggerFilter);
    }

    @Override
    public Result getOperations(Long skip , Long take, UiParams uiParams) {

        long startAt = System.currentTimeMillis();
        // skip and take page the rows that match uiParams; getCountOperations gives the total for
        // the same parameters.
        List<LogActionDto> list = logActionExtRepo.getLogActionDtos(skip, take, uiParams);
        log.debug("getOperations data selected time: {}ms", System.currentTimeMillis() - startAt);

        return new Result(0, "", list);
    }

    @Override
    public Long getCountOperations(UiParams uiParams) {
        return logActionExtRepo.getLogActionCount(uiParams);
    }

    /**
     * Экспортируем отфильтрованный журнал операций
     */
    @Override
    public ResponseEntity<Object> exportFiltered(LogArchiveFileFormats fileFormat, String fileName, UiParams uiParams) {
        try {
            // Each call gets its own new temporary directory with prefix LOG, so concurrent
            // exports do not write to the same path.
            Path tempDir = Files.createTempDirectory("LOG");
            Result result = exportFiltered(fileFormat, fileName, tempDir.toString(), uiParams);
            if (result.getResultCode() == 0) {
                // Rebuilt from the same directory and name the private export wrote to, so the
                // response serves the file just written.
                Path excelFilePath = Path.of(tempDir.toString(), fileName);
                return MyFileUtils.getFileResponseEntity(excelFilePath, MediaType.APPLICATION_OCTET_STREAM);
            }
            // Any nonzero result, for example a rejected name or a write error, is sent as 404
            // without a body.
            return ResponseEntity.notFound().build();
        } catch (IOException e) {
            log.error("Не создана директория для временного файла excel", e);
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Exports every row matching uiParams, since null is passed as skip and take, to
     * directory/fileName in the chosen format. It returns code 1 with a message on a bad name or a
     * write error.
     */
    private Result exportFiltered(LogArchiveFileFormats fileFormat, String fileName, String directory, UiParams uiParams) {
        log.info("start export logActionExt");
        if (fileFormat == null || fileName == null) {
            return new Result(1, NO_FILE_NAME);
        }
        // Rejects names that resolve outside the directory or onto it. For directory /tmp/LOG1,
        // "../a.csv" resolves to /tmp/a.csv and is refused, while "a.csv" is accepted.
        if (!isInsideDirectory(directory, fileName)) {
            return new Result(1, "Некорректное имя файла! Экспорт не может быть выполнен.");
        }

        Path filePath = Paths.get(directory + File.separator + fileName);
        List<LogActionExt> data = logActionExtRepo.getLogActionExt(null, null, uiParams);
        long listsize = data == null ? 0 : data.size();
        log.debug("export logActionExt data selected, number of operations:{}", listsize);


        if (fileFormat.equals(LogArchiveFileFormats.xlsx)) {
            try {
                // A row access window of -1 keeps every row in memory until the sheet is flushed
                // explicitly, which exportToExcel does with flushRows.
                exportToExcel(new SXSSFWorkbook(-1), data, filePath);
            } catch (ExportToXslException e) {
                log.error(EXPORT_DATA_TO_XLSX_ERROR, e);
                return new Result(1, EXPORT_DATA_TO_XLSX_ERROR);
            }
        } else if (fileFormat.equals(LogArchiveFileFormats.csv)) {
            try {
                exportToCsv(data, filePath);
            } catch (ExportToCsvException e) {
                log.error(EXPORT_DATA_TO_CSV_ERROR, e);
                return new Result(1, EXPORT_DATA_TO_CSV_ERROR);
            }
        }
        return new Result(0, "Экспорт журнала операций выполнен успешно.");
    }

    /**
     * верхний уровень groupList - 0
     *
     * @param groupDEList
     * @param filterKeyDES - список топового уровня (groupList[0])
     * @param topLevel     - уровень этого списка = 0
     */
    private void setFilterKeyDEItems(Long skip, Long take, List<GroupDE> groupDEList, List<FilterKeyDE> filterKeyDES, int topLevel, Map<String, String> topMapFilter) {

        // Stops when there is no next group level. With two groups, the call for level 0 goes on
        // because the size 2 is at least 2, and the call for level 1 returns because the size 2 is
        // less than 3.
        if (groupDEList == null || groupDEList.size() < topLevel + 2 || filterKeyDES == null || topMapFilter == null) return;

        GroupDE groupDETopLevel = groupDEList.get(topLevel);
        int level = topLevel + 1;
        GroupDE groupDE = groupDEList.get(level);

        for (FilterKeyDE filterKeyDE : filterKeyDES) {
            // A fresh copy for each key, so sibling keys do not see each other's added filter and
            // the parent's map stays unchanged.
            Map<String, String> mapFilter = new HashMap<>(topMapFilter);
            // The parent key becomes an equality filter on the parent selector. The child keys are
            // therefore only those under this parent value.
            mapFilter.put(groupDETopLevel.getSelector(), filterKeyDE.getKey());
            // Only the map filter is carried down to the child query.
            FilterDto filterDto = new FilterDto(null, mapFilter);
            filterKeyDE.setItems(logActionExtRepo.getFilterKeys(skip, take, groupDE, filterDto));

            // Recurses only while the next level is marked expanded; collapsed levels keep just
            // their own key list.
            if (groupDE.getIsExpanded()) {
                setFilterKeyDEItems(skip, take, groupDEList, filterKeyDE.getItems(), level, mapFilter);
            }
        }
    }


    /**
     * Parses the group JSON and rewrites each group in order. A selector containing STATENAME is
     * cut to start at that word. Filters on the group's own selector, plain or prefixed with "!",
     * are removed from filterDto. A set groupInterval then replaces the selector. For example,
     * "logActionState.stateName" becomes "stateName" before the filter removal.
     */
    private List<GroupDE> jsonToGroupDEList(String groupJson, FilterDto filterDto) throws JsonProcessingException {
        List<GroupDE> groupDEList = LoggerUtils.jsonToGroupDEList(groupJson);

        if (groupDEList == null || groupDEList.isEmpty()) return groupDEList;

        //если селектор содержит statename, то отбросить всё, что стоит перед ним
        groupDEList.forEach(groupDE -> {
            if (groupDE.getSelector().toUpperCase().contains("STATENAME")) {

                // The index is found on the upper-cased copy and applied to the original, so the
                // kept suffix keeps its original case.
                String statename = groupDE.getSelector().substring(groupDE.getSelector().toUpperCase().indexOf("STATENAME"));
                groupDE.setSelector(statename);
            }

            //убрать из filterDto filter, если он того же поля что и groupDE
            if (filterDto != null && filterDto.getMapFilter() != null ) {
                // Without this, a filter on the grouped field would narrow the group key list to
                // the filtered values.
                filterDto.getMapFilter().remove(groupDE.getSelector());
                filterDto.getMapFilter().remove("!" + groupDE.getSelector());
            }

            // The interval replaces the selector only after the filter removal, so the removal
            // used the field name and not the interval.
            if (groupDE.getGroupInterval() != null) {
                groupDE.setSelector(groupDE.getGroupInterval());
            }
        });

        return groupDEList;
    }

    /**
     * Экспортируем отфильтрованный журнал операций,
     * что на UI
     */
    @Override
    public Result export(LogArchiveFileFormats fileFormat, String fileName, String directory, FilterDto filterDto) {

        if (fileFormat == null || fileName == null) {
            return new Result(1, NO_FILE_NAME);
        }
        if (!isInsideDirectory(directory, fileName)) {
            return new Result(1, "Некорректное имя файла! Экспорт не может быть выполнен.");
        }

        // The directory is joined with the platform separator; the name has already been checked
        // by isInsideDirectory.
        Path filePath = Paths.get(directory + File.separator + fileName);
        List<LogActionExt> data = logActionExtRepo.findAllByOrderByIdDescFiltered(filterDto);

        if (fileFormat.equals(LogArchiveFileFormats.xlsx)) {
            try {
                exportToExcel(new SXSSFWorkbook(-1), data, filePath);
            } catch (ExportToXslException e) {
                log.error(EXPORT_DATA_TO_XLSX_ERROR, e);
                return new Result(1, EXPORT_DATA_TO_XLSX_ERROR);
            }
        } else if (fileFormat.equals(LogArchiveFileFormats.csv)) {
            try {
                exportToCsv(data, filePath);
            } catch (ExportToCsvException e) {
                log.error(EXPORT_DATA_TO_CSV_ERROR, e);
                return new Result(1, EXPORT_DATA_TO_CSV_ERROR);
            }
        }

        return new Result(0, "Экспорт журнала операций выполнен успешно.");
    }

    /**
     * Экспортируем отфильтрованный журнал операций
     */
    @Override
    public ResponseEntity<Object> exportNet(LogArchiveFileFormats fileFormat, String fileName, FilterDto filterDto) {
        try {
            // A new temporary directory per call, as in exportFiltered; a failure to create it
            // answers 404.
            Path tempDir = Files.createTempDirectory("LOG");
            Result result = export(fileFormat, fileName, tempDir.toString(), filterDto);
            if (result.getResultCode() == 0) {
                Path excelFilePath = Path.of(tempDir.toString(), fileName);
                return MyFileUtils.getFileResponseEntity(excelFilePath, MediaType.APPLICATION_OCTET_STREAM);
            }
            return ResponseEntity.notFound().build();
        } catch (IOException e) {
            log.error("Не создана директория для временного файла excel", e);
            return ResponseEntity.notFound().build();
        }
    }

    @Override
    public Result setArchiveAndCleanAuto(boolean archive, Periods period, String directory) {

        // Settings are held in a single row: the first one found is updated, or a new one is
        // created when the table is empty.
        List<LogArchSettings> settingsList = (List<LogArchSettings>) logArchSettingsRepository.findAll();
        LogArchSettings settings;
        if (settingsList.isEmpty()) {
            settings = new LogArchSettings();
        } else {
            settings = settingsList.get(0);
        }

        // The stored day count serves as both the retention period in isNeedArchive and the task
        // period in getPeriodicTrigger.
        settings.setPeriodStore(period.getDays());

        if (archive) {
            // The mode is stored as a text value that periodicalArchiveLog and
            // getArchiveAutoSettings compare ignoring case.
            settings.setClean("archive");
        } else {
            settings.setClean("clean");
        }

        if (!StringUtils.hasText(directory)) {
            // A blank directory falls back to log/autologs under the working directory, and that
            // directory does not need to exist yet. A directory that is given must already exist
            // and be a directory, or code 1 is returned and nothing is saved.
            directory = Path.of("log", "autologs").toAbsolutePath().toString();
        } else {
            if (!Path.of(directory).toFile().exists() || !Path.of(directory).toFile().isDirectory()) {
                return new Result(1, "Укажите существующую директорию для архивирования Журнала операций.");
            }
        }

        settings.setDir(directory);

        if (settings.getLastArchiveDate() == null) {
            // A start-of-epoch date makes isNeedArchive see the archive as due on its next check.
            settings.setLastArchiveDate(LocalDate.of(1970, 1, 1));
        }

        logArchSettingsRepository.save(settings);

        // The task is rescheduled so that the new period takes effect without a restart.
        restartScheduledFuture();

        return new Result(0, "Настройка автоматического архивирования выполнена успешно.");
    }

    /**
     * Перестартовать scheduledFuture отвечающий за фоновое выполнение архивирования и очистки журнала операций
     */
    private void restartScheduledFuture() {

        // Before the initial schedule has run there is nothing to cancel, so nothing is
        // rescheduled.
        if (scheduledFuture == null) {
            return;
        }
        if (threadPoolTaskScheduler.isRemoveOnCancelPolicy()) {
            log.info("try canceling curent scheduledFuture of log opperation archive");
            // cancel(false) lets a run already in progress finish. A new task is scheduled only if
            // the cancel succeeds; otherwise the old future stays in place.
            if (scheduledFuture.cancel(false)) {
                log.info("canceled curent scheduledFuture");
                scheduleRunnableWithCronTrigger();
            }
        }
    }

    /**
     * Проверка необходимости автоматического архивирования журнала
     *
     * @return true - когда дата последнего архивирования не позже текущей даты за вычетом периода хранения
     */

    private boolean isNeedArchive() {
        LogArchSettings logArchSettings = logArchSettingsRepository.getFirstByIdIsNotNull();

        // With no settings or a period of zero or less, archiving is never due.
        if (logArchSettings == null || logArchSettings.getPeriodStore() <= 0)
            return false;

        // With a period of 30, the archive is due when the last archive date is 30 or more days
        // back: 31 days back gives true, 29 days back gives false.
        LocalDate compareDay = LocalDate.now().minusDays(logArchSettings.getPeriodStore());

        return (logArchSettings.getLastArchiveDate().isBefore(compareDay)
                || logArchSettings.getLastArchiveDate().isEqual(compareDay));
    }

    @Override
    @Transactional
    public void archiveLogAfterAppStart() {

        log.info("Task archive operation log after app start run");
        // Runs the same due check and archive at once, inside a transaction, without waiting for
        // the periodic task.
        periodicalArchiveLog();
    }

    /**
     * Запуск планировщика архивирования и очистки Журнала операций
     */

    @PostConstruct
    public void scheduleRunnableWithCronTrigger() {

        PeriodicTrigger trigger = getPeriodicTrigger();

        log.info("Set scheduled trigger to archive operation log with period: {}", trigger.getPeriod());
        // The future is kept so that restartScheduledFuture can cancel it and schedule a new one.
        scheduledFuture = threadPoolTaskScheduler.schedule(new LogArchiveTask(), trigger);
    }

    /**
     * Builds a day-based, fixed-rate trigger from the first settings row. The period is 1 day when
     * there is no row or the stored value is below 1. For example, 0 or -5 gives 1 day and 7 gives
     * every 7 days.
     */
    public PeriodicTrigger getPeriodicTrigger() {

        List<LogArchSettings> settingsList
                = (List<LogArchSettings>) logArchSettingsRepository.findAll();
        long period;
        if (!settingsList.isEmpty()) {
            LogArchSettings settings = settingsList.get(0);
            period = settings.getPeriodStore();
        } else {
            period = 1;
        }

        if (period == 0 || period < 1) {
            period = 1;
        }

        PeriodicTrigger periodicTrigger = new PeriodicTrigger(period, TimeUnit.DAYS);
        // Fixed rate measures the period between scheduled start times rather than from the end of
        // the previous run.
        periodicTrigger.setFixedRate(true);

        return periodicTrigger;
    }

    /**
     * Inner, non-static task, so it calls periodicalArchiveLog on this service from a scheduler
     * thread.
     */
    class LogArchiveTask implements Runnable {
        @Override
        public void run() {

            log.info("Sheduled task archive operation log run");

            periodicalArchiveLog();
        }
    }

    @Override
    public void periodicalArchiveLog() {
        if (isNeedArchive()) {
            log.info("Run archive operation log Task on thread " + Thread.currentThread().getName());
            // Settings are read again after isNeedArchive, and the same null and period guard is
            // repeated before any work.
            LogArchSettings logArchSettings = logArchSettingsRepository.getFirstByIdIsNotNull();

            if (logArchSettings != null && logArchSettings.getPeriodStore() > 0) {

                // Opens the action record for this run; its id goes with every later event, query,
                // delete and end call.
                long operId = loggerAPIService.beginAction(
                        ShellAction.SHL_AUTO_ARCHIVE_LOG.id(),
                        ShellAction.getExtName(),
                        ShellAction.getVersion()
                );

                // The range runs from the start of the epoch to now, so the whole log up to this
                // moment is archived or deleted.
                LocalDate beginDate = LocalDate.of(1970, 1, 1);

                LocalDate endDate = LocalDate.now();

                LocalDateTime endLocalDateTime = LocalDateTime.now();

                // The name has second precision, so runs in different seconds get different file
                // names.
                String fileName = "events_log_" + endLocalDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".zip";
                // A blank directory, or a Windows-style path containing ":\" on Linux, is replaced
                // by the default log/autologs path. The replacement is saved with the date below.
                if (!StringUtils.hasText(logArchSettings.getDir()) ||
                        (SystemUtils.isLinux() && logArchSettings.getDir().contains(":\\"))
                ) {
                    logArchSettings.setDir(Path.of("log", "autologs").toAbsolutePath().toString());
                }

                // Archive mode is used only when the stored mode equals "archive", ignoring case;
                // any other value deletes without archiving.
                archiveAndClean(operId, logArchSettings.getClean().equalsIgnoreCase("archive"), beginDate, endLocalDateTime, fileName, logArchSettings.getDir());

                // Today becomes the last archive date, so the next due date is counted from today.
                logArchSettings.setLastArchiveDate(endDate);
                logArchSettingsRepository.save(logArchSettings);
            } else {
                log.info("periodicalArchiveLog: logArchSettings is null or period is 0 - none");
            }

        } else log.info("periodicalArchiveLog: No need archive operation log");
    }

    @Override
    @Transactional
    public Result manualArchiveAndClean(boolean archive, LocalDate dateBegin, LocalDate dateEnd, String fileName, String directory) {
        LocalDateTime endLocalDateTime;
        // An end date of today ends at the current moment. Any other date ends at the last instant
        // of that day, LocalTime.MAX.
        if (dateEnd.isEqual(LocalDate.now())) {
            endLocalDateTime = LocalDateTime.now();
        } else {
            endLocalDateTime = dateEnd.atTime(LocalTime.MAX);
        }

        // Manual runs open their own action type, so they are told apart from automatic runs in
        // the log.
        long operId = loggerAPIService.beginAction(
                ShellAction.SHL_MANUAL_ARCHIVE_LOG.id(),
                ShellAction.getExtName(),
                ShellAction.getVersion()
        );

        return archiveAndClean(operId, archive, dateBegin, endLocalDateTime, fileName, directory);
    }

    @Override
    @Transactional
    public ResponseEntity<Object> manualArchiveAndCleanNet(boolean archive, LocalDate dateBegin, LocalDate dateEnd, String fileName) {

        // Delete-only path: no name or directory is passed, and success answers 200 with no body.
        if (!archive || fileName == null) {
            log.info("Удаление журнала событий без архивирования данных.");
            Result result = manualArchiveAndClean(archive, dateBegin, dateEnd, null, null);
            if (result.getResultCode() == 0) {
                return ResponseEntity.ok().build();
            }
            return ResponseEntity.notFound().build();
        }

        log.info("Удаление журнала событий с предварительным архивированием данных.");
        // Each call gets its own new subdirectory of this fixed directory, so concurrent calls do
        // not share files; it is deleted once the archive is read into the reply. A failure to
        // create it is logged, and the call goes on.
        Path dir = Path.of(System.getProperty("user.dir"), ".delta", "tmp3");
        try {
            Files.createDirectories(dir);
            dir = Files.createTempDirectory(dir, "LOG");
        } catch (IOException e) {
            log.error("Не создана директория для временного файла excel", e);
        }

        // Points at the archive inside the per-call directory; getBodyFileAndDeleteParentDir reads
        // it into the reply and removes that directory.
        Path path = Path.of(dir.toString(), fileName);
        Result result = manualArchiveAndClean(archive, dateBegin, dateEnd, fileName, dir.toString());
        if (result.getResultCode() == 0) {
            try {
                return MyFileUtils.getBodyFileAndDeleteParentDir(path.toFile());
            } catch (IOException e) {
                log.error("Ошибка чтения файла архива журнала", e);
            }
        }
        // Any failed run, or a failure to read the archive, answers 404.
        return ResponseEntity.notFound().build();
    }

    @Override
    public Result archiveAndClean(long operId, boolean archive, LocalDate dateBegin, LocalDateTime dateEndTime, String fileName, String directory) {

        // Common prefix of every error message that this method records on the action.
        String errorMsg = "При выполнении архивирования или удаления произошла ошибка. ";

        log.info("Logger archiveAndClean, operId:{}, archive:{}, dateBegin:{}, dateEndTime:{}, fileName:{}, directory:{} ",
                operId, archive, dateBegin, dateEndTime, fileName, directory);
        // Export and zip run only in archive mode; the delete below runs in both modes.
        if (archive) {

            // A bad name ends the action as ACTION_ERROR before any file is written or any row is
            // deleted.
            if (!isInsideDirectory(directory, fileName)) {
                String errorMsg1 = errorMsg + "Некорректное имя файла архива.";
                loggerAPIService.endAction(operId, errorMsg1, ActionStates.ACTION_ERROR.Id());
                return new Result(1, errorMsg1);
            }

            try {
                Files.createDirectories(Path.of(directory));
            } catch (IOException e) {
                String msg = "Ошибка при архивировании. Невозможно создать директорию для хранения архивов журнала.";
                log.error(msg);
                return new Result(1, msg);
            }

            Path zipPath = Path.of(directory, fileName);
            // The intermediate csv shares the archive's base name in the same directory; for
            // example, "log.zip" gives "log.csv".
            Path filePath = Path.of(directory, FileNameUtils.getBaseName(fileName) + ".csv");

            Path directoryPath = Paths.get(directory);
            // A path that is not a directory ends the action with a WARNING state and code 1, and
            // no rows are deleted.
            if (!Files.isDirectory(directoryPath)) {
                String errorMsg2 = errorMsg + "Укажите корректный путь к директории хранения архива.";
                loggerAPIService.endAction(operId, errorMsg2, ActionStates.WARNING.Id());
                return new Result(1, errorMsg2);
            } else if (Files.notExists(directoryPath)) {
                try {
                    Files.createDirectories(directoryPath);
                } catch (IOException e) {
                    String errorMsg3 = errorMsg + "Возникла ошибка при создании директории для хранения архива журнала операций.";
                    loggerAPIService.endAction(operId, errorMsg3, ActionStates.ACTION_ERROR.Id());
                    log.error(errorMsg3, e);
                }
            }

            if (dateBegin == null) {
                // In archive mode a null begin date becomes the start of the epoch, and that value
                // is also used for the delete. The later default only applies to delete-only runs.
                dateBegin = LocalDate.of(1970, 1, 1);
            }

            log.info("==begin get data findAllByIdIsNotAndTsbegBetweenOrderById");
            // operId is passed along with the time range, so the running action's own record is
            // handled separately from the rows it archives.
            List<LogActionDto> logActionDtos = logActionExtRepo.findAllByIdIsNotAndTsbegBetweenOrderById(operId, dateBegin.atStartOfDay(), dateEndTime);
            log.info("==end get data findAllByIdIsNotAndTsbegBetweenOrderById");

            try {
                // Each action and its events come from the DTOs, so no repository lookups are made
                // while writing.
                exportToCsvOptimized(logActionDtos, filePath);
                log.info("==end exportToCsv");
            } catch (ExportToCsvException e) {
                log.error(EXPORT_DATA_TO_CSV_ERROR, e);
                String errorMsg5 = errorMsg + EXPORT_DATA_TO_CSV_ERROR;
                loggerAPIService.endAction(operId, errorMsg5, ActionStates.ACTION_ERROR.Id());
                return new Result(1, errorMsg5);
            }

            try {

                // On success an EXECUTED event is recorded; a compression error ends the action as
                // ACTION_ERROR, and no rows are deleted.
                MyFileUtils.compress(filePath.toString(), zipPath.toString());

                loggerAPIService.logEvent(operId, this.getClass().getName(), "архивация подготовленного csv", EventStates.EXECUTED.Id());
            } catch (IOException e) {
                String errorMsg4 = errorMsg + "Ошибка при архивации файла.";
                loggerAPIService.endAction(operId, errorMsg4, ActionStates.ACTION_ERROR.Id());
                log.error(errorMsg4, e);
                return new Result(1, errorMsg4);
            }
            try {
                // The csv copy is removed after zipping. A failure here only records a WARNING
                // event, and the run goes on to the delete.
                Files.deleteIfExists(filePath);
            } catch (IOException e) {
                log.error("Error while delete csv.", e);
                loggerAPIService.logEvent(operId, this.getClass().getName(), "ошибка удаления подготовленного csv", EventStates.WARNING.Id());
            }
        }

        if (dateBegin == null) {
            // Default begin date for delete-only runs that have no start date.
            dateBegin = LocalDate.of(2000, 1, 1);
        }

        // Deletes the same time range that was exported, so archived rows are the ones removed.
        cleanActionExt(operId, dateBegin.atStartOfDay(), dateEndTime);

        String msg = archive ? "Архивирование и удаление журнала выполнены успешно" :
                "Удаление журнала выполнено успешно";
        // A successful run always ends its action as EXECUTED, with a message that depends on the
        // mode.
        loggerAPIService.endAction(operId, msg, ActionStates.EXECUTED.Id());
        return new Result(0, msg);
    }

    /**
     * Resolves the name against the absolute, normalised directory and accepts it only if the
     * result lies strictly below it. For base /a: "b/../c.zip" gives /a/c.zip and is accepted,
     * "../c.zip" gives /c.zip and is refused, "." gives /a and is refused, and an absolute
     * "/etc/x" resolves to itself and is refused.
     */
    private static boolean isInsideDirectory(String directory, String fileName) {
        Path base = Paths.get(directory).toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        return !target.equals(base) && target.startsWith(base);
    }

    private void cleanActionExt(long operId, LocalDateTime beginDateTime, LocalDateTime endDateTime) {
        log.info("cleanActionExt: operId:{}, beginDateTime:{}, endDateTime:{}.", + operId, beginDateTime, endDateTime);
        // operId goes to the delete together with the time range.
        logActionExtRepository.deleteByIdIsNotAndTsbegBetween(operId, beginDateTime, endDateTime);
        log.info("done.");
        // Records the delete as an EXECUTED event on the running action.
        loggerAPIService.logEvent(operId, this.getClass().getName(), "очистка журнала операций", EventStates.EXECUTED.Id());
    }

    @Override
    public Result getArchiveAutoSettings() {
        Iterator<LogArchSettings> iterator = logArchSettingsRepository.findAll().iterator();

        // With no settings row, the Result carries a null DTO.
        ArchiveSettingsDto dto = null;
        if (iterator.hasNext()) {
            LogArchSettings settings = iterator.next();
            dto = new ArchiveSettingsDto();
            // Stored modes other than "archive" or "clean" leave the archive flag unset.
            if (settings.getClean().equalsIgnoreCase("archive")) {
                dto.setArchive(true);
            } else if (settings.getClean().equalsIgnoreCase("clean")) {
                dto.setArchive(false);
            }
            // Maps the stored day count back to a Periods value.
            dto.setPeriod(Periods.getByDays(settings.getPeriodStore()));
            dto.setDirectory(settings.getDir());
        }

        return new Result(0, "", dto);
    }

    /**
     * Writes actions with eight columns. After each action come its event rows of four values:
     * "-", message, formatted time and state. Every action adds a state lookup and an events
     * query, and every event adds one more state lookup.
     */
    private void exportToCsv(List<LogActionExt> logActions, Path filePath) throws ExportToCsvException {
        List<String> fieldName = new ArrayList<>();
        Collections.addAll(fieldName,
                "Идентификатор",
                "Источник",
                "Наименование и описание",
                "Тип",
                "Дата и время",
                "Статус",
                "Логин",
                "IP-адрес"
        );

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

        try (Writer writer = Files.newBufferedWriter(filePath)) {
            // The header row is written when the printer is created, before any record.
            CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(fieldName.toArray(String[]::new)));

            for (LogActionExt action : logActions) {
                Optional<LogActionState> optional = logActionStateRepository.findById(action.getStateId());
                String state = optional.isPresent() ? optional.get().getStateName() : "";
                // The action time is written in its default text form, while event times below use
                // the dd.MM.yyyy HH:mm:ss pattern.
                csvPrinter.printRecord(action.getId(),
                        action.getPluginNameRus(),
                        action.getMsg(),
                        action.getActionName(),
                        action.getTsbeg(),
                        state,
                        action.getProfile(),
                        action.getRemoteHost());
                List<LogEventExt> events = logEventExtRepository.findByLogActionExtIdOrderByIdAsc(action.getId());
                for (LogEventExt event : events) {
                    Optional<LogEventState> optionalState = logEventStateRepository.findById(event.getStateId());
                    csvPrinter.printRecord("-",
                            event.getMsg(),
                            event.getTs().format(dtf),
                            optionalState.isPresent() ? optionalState.get().getStateName() : "");
                }
            }
            // The printer is flushed, not closed; the try block closes the underlying writer.
            csvPrinter.flush();

        } catch (IOException e) {
            // Any IOException from opening or writing the file is reported as
            // ExportToCsvException.
            throw new ExportToCsvException("Ошибка при экспорте журнала событий в csv файл");
        }
    }

    /**
     * Same layout as exportToCsv, but it has seven columns without the IP address, and the state
     * and events come from each DTO, so no repository call is made per row.
     */
    private void exportToCsvOptimized(List<LogActionDto> logActionsDtos, Path filePath) throws ExportToCsvException {
        List<String> fieldName = new ArrayList<>();
        Collections.addAll(fieldName,
                "Идентификатор",
                "Источник",
                "Наименование и описание",
                "Тип",
                "Дата и время",
                "Статус",
                "Логин"
        );

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

        try (Writer writer = Files.newBufferedWriter(filePath)) {
            CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(fieldName.toArray(String[]::new)));

            for (LogActionDto action : logActionsDtos) {

                csvPrinter.printRecord(action.getId(),
                        action.getPluginNameRus(),
                        action.getMsg(),
                        action.getActionName(),
                        action.getTsbeg(),
                        action.getState()!=null ?action.getState().getStateName() : "",
                        action.getProfile()
                );

                for (LogEventDto event : action.getEvents()) {

                    csvPrinter.printRecord("-",
                            event.getMsg(),
                            event.getTs().format(dtf),
                            event.getState()!=null ?event.getState().getStateName() : "");
                }
            }
            csvPrinter.flush();

        } catch (IOException e) {
            throw new ExportToCsvException("Ошибка при экспорте журнала событий в csv файл");
        }
    }

    /**
     * Row 0 holds the header. Each action takes the next row; if it has events, an event header
     * row and one row per event follow, grouped and collapsed. For example, an action at row 1
     * with two events puts the header at row 2 and the events at rows 3 and 4, and groupRow spans
     * rows 2 through 5. After each action, flushRows(events.size()) writes out all but that many
     * most recent rows.
     */
    private void exportToExcel(SXSSFWorkbook workbook, List<LogActionExt> logActions, Path filePath) throws ExportToXslException {
        log.debug("start exportToExcel: {}", LocalDateTime.now());
        try (FileOutputStream outputStream = new FileOutputStream(filePath.toString())) {
            Sheet sheet = workbook.createSheet();

            Map<String, CellStyle> styles = createStyles(workbook);

            int rowCount = 0;

            //Заголовки основной таблицы
            createActionsHeader(sheet, styles);

            //Информация журнального события
            for (LogActionExt action : logActions) {
                // The counter is increased before use, so the first action lands on row 1 below
                // the header.
                rowCount = rowCount + 1;
                Row actionRow = sheet.createRow(rowCount);
                writeActionRow(action, actionRow, styles);

                List<LogEventExt> events = logEventExtRepository.findByLogActionExtIdOrderByIdAsc(action.getId());

                //Информация подчиненных событий
                if (!events.isEmpty()) {
                    rowCount = rowCount + 1;
                    // The event header row number is kept because the grouping and the collapse
                    // both start from it.
                    int rowNum = rowCount;
                    Row eventHeaderRow = sheet.createRow(rowNum); // это номер строки заголовка подчиненных событий
                    createEventsHeader(eventHeaderRow, styles);

                    for (LogEventExt event : events) {
                        rowCount = rowCount + 1;
                        Row eventRow = sheet.createRow(rowCount);
                        writeEventRow(event, eventRow, styles);
                    }
                    sheet.groupRow(rowNum, rowNum + events.size() + 1); //группирующий ряд на единицу длиннее
                    // Set on each grouped action, although it is a sheet-wide setting.
                    sheet.setRowSumsBelow(false); // this makes +/- buttons appear above grouped row, not below
                    sheet.setRowGroupCollapsed(rowNum, true);   // collapse row
                }
                ((SXSSFSheet) sheet).flushRows(events.size());
            }

            ((SXSSFSheet) sheet).flushRows();

            // The workbook is written only after the final flush. dispose then removes SXSSF's
            // temporary files on both the success and the error path.
            workbook.write(outputStream);
            log.debug("finish exportToExcel: {}", LocalDateTime.now());
        } catch (IOException e) {
            workbook.dispose();
            throw new ExportToXslException(e);
        }
        workbook.dispose();
    }

    /**
     * Header labels go into row 0. Height 500 is in twentieths of a point, which is 25 pt, and
     * width 8000 is in 1/256 of a character, about 31 characters per column.
     */
    private void createActionsHeader(Sheet sheet, Map<String, CellStyle> styles) {
        String[] actionsHeaders = {
                "Идентификтор", "Источник", "Наименование и описание",
                "Тип", "Дата и время", "Статус",
                "Логин", "IP-адрес"
        };
        Row actionsHeaderRow = sheet.createRow(0);

        actionsHeaderRow.setHeight((short) 500); // высота

        for (int i = 0; i < actionsHeaders.length; ++i) {
            Cell cell = actionsHeaderRow.createCell(i);
            cell.setCellValue(actionsHeaders[i]);
            cell.setCellStyle(styles.get("header"));
            sheet.setColumnWidth(i, 8000);
        }
    }

    /**
     * Seven header cells; the labels sit in columns 2, 5 and 6, the columns writeEventRow fills
     * with message, time and state.
     */
    private void createEventsHeader(Row eventHeaderRow, Map<String, CellStyle> styles) {

        String[] eventsHeaders = {
                "", "", "Сообщение", "", "", "Дата и время", "Статус"
        };

        // 400 twentieths of a point, which is 20 pt, lower than the action header.
        eventHeaderRow.setHeight((short) 400);

        for (int i = 0; i < eventsHeaders.length; ++i) {
            Cell cell = eventHeaderRow.createCell(i);
            cell.setCellValue(eventsHeaders[i]);
            cell.setCellStyle(styles.get("header"));
        }
    }

    private void writeActionRow(LogActionExt action, Row row, Map<String, CellStyle> styles) {

        // One shared style object for every plain cell, since workbooks allow only a limited
        // number of cell styles.
        CellStyle cellStyle = styles.get("regular_left");

        Cell cell = row.createCell(0);
        cell.setCellValue(action.getId());
        cell.setCellStyle(cellStyle);

        cell = row.createCell(1);
        cell.setCellValue(action.getPluginNameRus());
        cell.setCellStyle(cellStyle);

        cell = row.createCell(2);
        cell.setCellValue(action.getMsg());
        cell.setCellStyle(cellStyle);

        cell = row.createCell(3);
        cell.setCellValue(action.getActionName());
        cell.setCellStyle(cellStyle);

        cell = row.createCell(4);
        cell.setCellValue(action.getTsbeg());
        cell.setCellStyle(styles.get("date_left"));

        cell = row.createCell(5);
        // The state name is looked up by id for each row; a missing state leaves the cell empty.
        Optional<LogActionState> optional = logActionStateRepository.findById(action.getStateId());
        cell.setCellValue(optional.isPresent() ? optional.get().getStateName() : "");
        cell.setCellStyle(cellStyle);

        cell = row.createCell(6);
        cell.setCellValue(action.getProfile());
        cell.setCellStyle(cellStyle);

        cell = row.createCell(7);
        cell.setCellValue(action.getRemoteHost());
        cell.setCellStyle(cellStyle);
    }

    /**
     * Empty cells in columns 0, 1, 3 and 4 still get the style, so the event row is styled across
     * its width.
     */
    private void writeEventRow(LogEventExt event, Row row, Map<String, CellStyle> styles) {

        CellStyle cellStyle = styles.get("regular_left");

        Cell cell = row.createCell(0);
        cell.setCellValue("");
        cell.setCellStyle(cellStyle);

        cell = row.createCell(1);
        cell.setCellValue("");
        cell.setCellStyle(cellStyle);

        cell = row.createCell(2);
        cell.setCellValue(event.getMsg());
        cell.setCellStyle(cellStyle);

        cell = row.createCell(3);
        cell.setCellValue("");
        cell.setCellStyle(cellStyle);

        cell = row.createCell(4);
        cell.setCellValue("");
        cell.setCellStyle(cellStyle);

        cell = row.createCell(5);
        // A date-time value shown with the dd.MM.yyyy pattern, while action times use the
        // yyyy-MM-dd pattern.
        cell.setCellValue(event.getTs());
        cell.setCellStyle(styles.get(DATE_TIME_STYLE));

        cell = row.createCell(6);
        Optional<LogEventState> optionalState = logEventStateRepository.findById(event.getStateId());
        cell.setCellValue(optionalState.isPresent() ? optionalState.get().getStateName() : "");
        cell.setCellStyle(cellStyle);

    }

    /**
     * Creates the four styles the export looks up by key: "header", "regular_left", "date_left"
     * and DATE_TIME_STYLE. They are built once per workbook and shared by every cell.
     */
    private static Map<String, CellStyle> createStyles(Workbook wb) {
        Map<String, CellStyle> styles = new HashMap<>();
        Font headerFont = wb.createFont();
        headerFont.setBold(true);
        CellStyle headerStyle = createBorderedStyle(wb);
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setFont(headerFont);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        styles.put("header",headerStyle);

        Font font1 = wb.createFont();
        font1.setBold(true);

        CellStyle regularCellStyle = wb.createCellStyle();
        regularCellStyle.setAlignment(HorizontalAlignment.LEFT);
        styles.put("regular_left", regularCellStyle);

        CellStyle rightDateStyle = wb.createCellStyle();
        rightDateStyle.setAlignment(HorizontalAlignment.LEFT);
        // One DataFormat serves both date patterns; getFormat reuses an existing format index when
        // a pattern is already known.
        DataFormat df = wb.createDataFormat();
        rightDateStyle.setDataFormat(df.getFormat("yyyy-MM-dd HH:mm:ss"));
        styles.put("date_left", rightDateStyle);

        CellStyle leftDateTimeStyle = wb.createCellStyle();
        leftDateTimeStyle.setAlignment(HorizontalAlignment.LEFT);
        leftDateTimeStyle.setDataFormat(df.getFormat("dd.MM.yyyy HH:mm:ss"));
        styles.put(DATE_TIME_STYLE, leftDateTimeStyle);

        return styles;
    }

    /**
     * Thin black border on all four sides; only the header style is built from it.
     */
    private static CellStyle createBorderedStyle(Workbook wb) {
        BorderStyle thin = BorderStyle.THIN;
        short black = IndexedColors.BLACK.getIndex();

        CellStyle style = wb.createCellStyle();
        style.setBorderRight(thin);
        style.setRightBorderColor(black);
        style.setBorderBottom(thin);
        style.setBottomBorderColor(black);
        style.setBorderLeft(thin);
        style.setLeftBorderColor(black);
        style.setBorderTop(thin);
        style.setTopBorderColor(black);
        return style;
    }

    @Override
    public Result testFill(int count) {
        log.info("start testFill");
        // Each pass adds one action with one WARNING event and ends it as WARNING. A count of zero
        // or less adds nothing and still reports success.
        for (int i = 0; i < count; i++) {
            long operId = loggerAPIService.beginAction(ShellAction.SHL_AUTO_ARCHIVE_LOG.id(),
                    ShellAction.getExtName(),
                    ShellAction.getVersion()
            );
            loggerAPIService.logEvent(operId, ShellAction.getExtName(), "Test Event", EventStates.WARNING.Id());
            loggerAPIService.endAction(operId, "Test Action", ActionStates.WARNING.Id());
        }
        log.info("finish testFill");
        return new Result(0, "Добавлено");
    }

    @Override
    public Long getCountLog(FilterDto filterDto) {
        return logActionExtRepo.logActionExtRows(filterDto);
    }

    @Override
    public Long getCountLog(String pluginId) {

        // A null or empty plugin id counts every row through the repository count.
        if (pluginId == null || pluginId.isEmpty()) return logActionExtRepo.logActionExtRows();

        // With a plugin id, the matching list is loaded and its size is returned; a null list
        // counts as 0.
        List<LogActionDto> list = logActionExtRepo.findByPluginNameRusDto(pluginId);
        return list == null ? 0L : (long) list.size();
    }
}
