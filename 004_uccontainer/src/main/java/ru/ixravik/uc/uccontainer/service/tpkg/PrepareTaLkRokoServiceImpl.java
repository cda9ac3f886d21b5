package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javassist.NotFoundException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CheckOesFileStructureException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoEncryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignOrEcryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkOptionIdException;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.exception.SignEmptyOptionException;
import ru.ixravik.uc.uccontainer.exception.SignOptionException;
import ru.ixravik.uc.uccontainer.exception.SignOptionMismatchException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutAccesRightException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutFatalZipException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutInsertException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutZipException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.Oes;
import ru.ixravik.uc.uccontainer.model.db.DispatchMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.PluginEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSrcEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.model.tk.OesAttachment;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepoCrud;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepoCrud;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrService;
import ru.ixravik.uc.uccontainer.service.report.ReportUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
@RequiredArgsConstructor
@Slf4j
public class PrepareTaLkRokoServiceImpl implements PrepareTaLkRokoService {

    private final TpkgOutFileRepoCrud tpkgOutFileRepoCrud;
    private final TpkgOutService tpkgOutService;
    private final ReportReestrService reportReestrService;
    private final TpkgOutRepoCrud tpkgOutRepoCrud;
    private final TpkgOutAPIService tpkgOutAPIService;
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final TpkgOutSignRepo tpkgOutSignRepo;
    private final SignTypeRoleRepo signTypeRoleRepo;
    private final ReportRepository reportRepository;
    private final PluginsRegister pluginsRegister;
    private final LoggerAPIService loggerAPIService;
    private final ProfileDBService profileDBService;
    private final TALKSignService talkSignService;
    private final SignOptionService signOptionService;
    private final MassMailNotificationService massMailNotificationService;
    private final ConfigProperties configProperties;
    private final PrepareTaLkConveyorService prepareTaLkConveyorService;
    private final AppSettingsService appSettingsService;
    private final PrepareTaLkService prepareTaLkService;


    /**
     * Matched against lower-cased file names to detect archives, and appended to every generated
     * archive name.
     */
    private static final String EXTENSION_ARCH = ".zip";
    /**
     * PluginID для создаваемых пакетов.
     */
    private static final String OKO_PLUGIN_ID = "325476";

    @Override
    public Result createTaLkFromDisk(MultipartFile[] multipartFiles, boolean[] attorneys, int packageOptionId, boolean useSignOption, Long signOptionId, Integer[] signTypeRoles) {
        // The action id opened here goes to the private overload and to every endAction call
        // below, so all returns of this method close the same logged action.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DISK.id(), ShellAction.getExtName(), ShellAction.getVersion());
        List<Boolean> attorneysList = new ArrayList<>();

        // The attorney flags run parallel to multipartFiles by index; they are copied into a list
        // so unpackZips can rebuild them in step with the expanded path list.
        for (boolean attorney : attorneys) {
            attorneysList.add(attorney);
        }

        List<Path> paths;
        try {
            // Uploads are written to a temporary directory first; any zip among them is then
            // replaced by its entries, and those entries get the attorney flag false.
            paths = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);
            var newLists = unpackZips(paths, attorneysList);
            paths = newLists.getPaths();
            attorneysList = newLists.getAttorneys();
        } catch (SaveMultipartFilesToTmpDirException e) {
            log.error("Error upload files to tmp dir ", e);
            String msg = "Ошибка при загрузке файлов во временную директорию:" + e.getMessage();
            loggerAPIService.endAction(operId, msg,
                    ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (IOException | UnzipException e) {
            log.error("Error while unpacking uploaded arch ", e);
            String msg = "Ошибка при распаковке загруженного архива с отчетом:" + e.getMessage();
            loggerAPIService.endAction(operId, msg,
                    ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        }
        Result result;
        try {
            seekOESs(paths);

            Integer[] sigIds = null;
            // A sign scheme takes precedence over roles sent from the front end; with
            // useSignOption the roles argument is ignored even if present.
            if (useSignOption) {
                sigIds = signOptionService.getArraySigners(signOptionId);
            } else if (signTypeRoles != null && signTypeRoles.length > 0) {
                log.debug("use array of sign roles from front");
                sigIds = signTypeRoles;
            }
            // Without signer ids nothing can be packaged, so temp files are removed and code 2
            // asks the user to fill in signers first.
            if (sigIds == null || sigIds.length == 0) {
                String msg = "Нет информации о подписантах отчета. " +
                        "Необходимо заполнить список подписантов до упаковки отчета.";
                MyFileUtils.deleteTmpFiles(paths);
                loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id());
                return new Result(2, msg);
            }


            // isUiShell is fixed to true because this entry point serves uploads from the UI form.
            result = createTaLkFromDisk(operId, paths, attorneysList, sigIds, useSignOption, signOptionId, packageOptionId, true);
            MyFileUtils.deleteTmpFiles(paths);

            // Maps the result code onto the action state: 0 becomes EXECUTED, 1 becomes
            // ACTION_ERROR, and any other code (2 or 3) becomes WARNING.
            if (result.getResultCode() == 0) {
                loggerAPIService.endAction(operId, result.getMessage(), ActionStates.EXECUTED.Id());
            } else if (result.getResultCode() == 1) {
                loggerAPIService.endAction(operId, result.getMessage(), ActionStates.ACTION_ERROR.Id());
            } else {
                loggerAPIService.endAction(operId, result.getMessage(), ActionStates.WARNING.Id());
            }
            return result;
        } catch (CantReadOesFileException e) {
            log.error("Ошибка при чтении файла отчета", e);
            // Temp files are removed here on exception paths, and after the private
            // createTaLkFromDisk returns, whichever result it returns.
            MyFileUtils.deleteTmpFiles(paths);
            String msg = "Ошибка при чтении файла отчета: " + e.getMessage();
            loggerAPIService.endAction(operId, msg,
                    ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (CreateTaLkException e) {
            log.error("Ошибка при упаковке ТАЛК", e);
            MyFileUtils.deleteTmpFiles(paths);
            String msg = "Ошибка при упаковке ТАЛК: " + e.getMessage();
            loggerAPIService.endAction(operId, msg,
                    ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (CreateTaLkNoSignOrEcryptException e) {
            log.warn(e.getMessage());
            MyFileUtils.deleteTmpFiles(paths);
            loggerAPIService.endAction(operId, e.getMessage(),
                    ActionStates.WARNING.Id());
            return new Result(3, e.getMessage());
        } catch (SignOptionException e) {
            log.error("get signers exception:", e);
            MyFileUtils.deleteTmpFiles(paths);
            String msg = "Ошибка при упаковке ТАЛК: " + e.getMessage();
            loggerAPIService.endAction(operId, msg,
                    ActionStates.ACTION_ERROR.Id());
            return new Result(1, e.getMessage());
        } catch (RuntimeException e) {
            log.error("Ошибка при упаковке ТАЛК", e);
            MyFileUtils.deleteTmpFiles(paths);
            loggerAPIService.endAction(operId, "Ошибка при упаковке ТАЛК: " + e.getMessage(),
                    ActionStates.ACTION_ERROR.Id());
            throw e;
        }
    }

    /**
     * Находит первый файл Отчета (отличный от сопроводительных файлов приложений).
     */
    private Path seekFirstOES(List<Path> paths) throws CantReadOesFileException {
        // Returns the first path, in list order, that has a case-insensitive .xml extension and
        // passes ReportUtils.isOesFile; XML files that fail the structure check are logged and
        // skipped.
        for (Path path : paths) {
            if (path.getFileName().toString().toLowerCase().endsWith(".xml")) {
                //проверим на соответствие файла отчета
                try {
                    if (ReportUtils.isOesFile(path)) {
                        return path;
                    }
                } catch (CheckOesFileStructureException e) {
                    log.warn("найден файл xml - не файл отчета.", e);
                }
            }
        }
        // Reached only when no candidate qualifies, including for an empty list.
        throw new CantReadOesFileException("В списке не найден файл отчета");
    }

    /**
     * Находит несколько Отчетов среди загруженных файлов.
     */
    private List<Path> seekOESs(List<Path> paths) throws CantReadOesFileException {
        // Same filter as seekFirstOES but collects every match in list order, and returns an empty
        // list instead of throwing when nothing matches.
        List<Path> oesList = new ArrayList<>();
        for (Path path : paths) {
            if (path.getFileName().toString().toLowerCase().endsWith(".xml")) {
                //проверим на соответствие файла отчета
                try {
                    if (ReportUtils.isOesFile(path)) {
                        oesList.add(path);
                    }
                } catch (CheckOesFileStructureException e) {
                    log.warn("найден файл xml - не файл отчета:{}", path);
                }
            }
        }
        return oesList;
    }

    /**
     * Rebuilds the path list and the attorney-flag list together so index k of one still describes
     * index k of the other. Example: paths [a.xml, b.zip containing c.xml and d.pdf, e.pdf] with
     * flags [false, false, true] give paths [a.xml, c.xml, d.pdf, e.pdf] and flags [false, false,
     * false, true].
     */
    private Lists unpackZips(List<Path> paths, List<Boolean> attorneysList) throws IOException, UnzipException {
        List<Path> newList = new LinkedList<>();
        List<Boolean> newAttorneysList = new ArrayList<>(); // sync
        // i is the position in the original list, so flags are read from attorneysList by original
        // index even after a zip has expanded into several entries.
        int i = 0;
        for (Path path : paths) {
            if (path != null && path.getFileName().toString().toLowerCase().endsWith(EXTENSION_ARCH)) {
                // Entries are extracted next to the archive, which is then deleted so it is not
                // picked up again as a separate file.
                List<Path> unziped = MyFileUtils.unZipByOS(path, path.getParent());
                newList.addAll(unziped);
                Files.deleteIfExists(path);
                for (Path path1 : unziped) {
                    newAttorneysList.add(false);
                }
            } else {
                newList.add(path);
                // A path with no flag at index i gets no entry in the new flag list.
                if (attorneysList.size() > i) {
                    newAttorneysList.add(attorneysList.get(i));
                }
            }
            i++;
        }
        return new Lists(newList, newAttorneysList);
    }


    @Override
    public Result createTaLkFromDb(Long[] reportIds, int packageOptionId, boolean useSignOption, Long signOptionId, Integer[] signTypeRoles, boolean isUiShell) {
        log.info("start createTaLkFromDb reportIds={}, packageOptionId:{}", reportIds, packageOptionId);
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DB.id(), ShellAction.getExtName(), ShellAction.getVersion());
        // Without a scheme the caller must pass roles; rejecting this early avoids expanding ids
        // and loading reports for nothing.
        if (!useSignOption && (signTypeRoles == null || signTypeRoles.length < 1)) {
            Result result = new Result(1,
                    "Для упаковки без использования схемы требуется задать роли подписантов");
            loggerAPIService.endAction(operId, result);
            return result;
        }

        StringBuilder additionalMsg = new StringBuilder();
        try {
            // Expands the selection so any report belonging to a multi-zip group brings in all its
            // siblings; explanatory messages accumulate in additionalMsg and are prefixed to the
            // final result message.
            var newReportIds = replaceIdsThenHaveMultiZip(operId ,reportIds, additionalMsg);
            // The length comparison only decides whether to log the replacement.
            if (newReportIds.length > reportIds.length) {
                log.info("replaced Ids newReportIds={}, packageOptionId:{}", newReportIds, packageOptionId);
            }
            reportIds = newReportIds;
        } catch (CreateTaLkException e) {
            Result result = new Result(1, e.getMessage());
            loggerAPIService.endAction(operId, result);
            return result;
        }

        Result result;
        // Option 1 packs everything into one package, option 2 packs each report separately, and
        // any other value is rejected with code 1.
        if (packageOptionId == 1) {
            try {
                result = createTaLkFromDbMultiform(operId, reportIds, useSignOption, signOptionId, signTypeRoles, isUiShell);
                addPrefixMsg(result, additionalMsg.toString());
                loggerAPIService.endAction(operId, result);
                return result;
            } catch (CreateTaLkOptionIdException e) {
                // Multiform signals with CreateTaLkOptionIdException when it cannot apply (a
                // Conveyor report, or fewer than two OES files), and the same ids are then packed
                // single-form.
                log.warn(e.getMessage());
                //fallback
                result = createTaLkFromDbSingleform(operId, reportIds, useSignOption, signOptionId, signTypeRoles, isUiShell);
                addPrefixMsg(result, additionalMsg.toString());
                loggerAPIService.endAction(operId, result);
                return result;
            }
        } else if (packageOptionId == 2) {
            result = createTaLkFromDbSingleform(operId, reportIds, useSignOption, signOptionId, signTypeRoles, isUiShell);
            addPrefixMsg(result, additionalMsg.toString());
            loggerAPIService.endAction(operId, result);
            return result;
        } else {
            result = new Result(1, "Недопустимый вариант упаковки.");
            loggerAPIService.endAction(operId, result);
            return result;
        }
    }

    private void addPrefixMsg(Result result, String additionalMsg) {
        // The prefix goes before the original message, so the multi-zip notices appear first in
        // what the user sees.
        result.setMessage(additionalMsg + result.getMessage());
    }

    /**
     * Заменяет ID на мультизип: если выбран документ из пакета, в список попадают все документы этого пакета;
     * сообщения об этом добавляются в additionalMsg.
     */
    private Long[] replaceIdsThenHaveMultiZip(long operId, Long[] reportIds, StringBuilder additionalMsg) throws CreateTaLkException {
        // newSet collects the resulting ids, multiZipSet records parents already expanded so each
        // parent's notice is logged once, and reportsIdSet keeps the original selection for the
        // completeness check.
        Set<Long> newSet = new HashSet<>();
        Set<Long> multiZipSet = new HashSet<>();
        Set<Long> reportsIdSet = new HashSet<>(Arrays.asList(reportIds));

        for (Long reportId : reportIds) {
            // An id missing from the registry aborts the whole expansion with CreateTaLkException,
            // which the caller turns into code 1.
            Report report = reportRepository.findById(reportId).orElseThrow(() ->
                    new CreateTaLkException("Отчет не найден в реестре: " + reportId));
            // если head-report добавляем и всех сабов
            List<Report> subReports = reportRepository.findAllByReportId(reportId);
            // A report that other reports point to through reportId is a head: its children
            // replace it. Example: selecting head P with children A and B yields {A, B}, without P
            // itself.
            if (!subReports.isEmpty()) {
                newSet.addAll(subReports.stream().map(Report::getId).collect(Collectors.toList()));
                multiZipSet.add(reportId);
            } else {
                newSet.add(reportId);
            }

            // For a child whose group was only partly selected, every sibling is added and a
            // notice is produced once per parent. Example: selecting only A of group P {A, B}
            // yields {A, B} plus one message naming P's file.
            if (report.getReportId() != null) {
                subReports = reportRepository.findAllByReportId(report.getReportId());
                List<Long> subReportsIds = subReports.stream().map(Report::getId).collect(Collectors.toList());
                // When all siblings were already selected, nothing is added and no message is
                // written.
                if (!reportsIdSet.containsAll(subReportsIds)) {
                    if (!multiZipSet.contains(report.getReportId())) {
                        multiZipSet.add(report.getReportId());
                        newSet.addAll(subReportsIds);
                        Optional<Report> multiZipReport = reportRepository.findById(report.getReportId());
                        if (multiZipReport.isPresent()) {
                            String msg = "Вы выбрали документ из пакета " + multiZipReport.get().getFileName() + ", в упаковку ТАЛК будут включены все документы из этого пакета. ";
                            additionalMsg.append(msg);
                            log.debug(msg);
                            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
                        }
                    }
                }
            }
        }
        // Built from a HashSet, so duplicates are removed and the returned order is not the order
        // of the input ids.
        return newSet.toArray(new Long[]{});
    }

    /**
     * Упаковка каждого отчета в отдельный файл (отдельное ТА)
     */
    private Result createTaLkFromDbSingleform(long operId, Long[] reportIds, boolean useSignOption, Long signOptionIdOuter, Integer[] signTypeRoles, boolean isUiShell) {
        log.debug("createTaLkFromDbSingleform reportIds={}, useSignOption:{}, signOptionIdOuter:{}, signTypeRoles:{}, isUiShell:{}",
                reportIds, useSignOption, signOptionIdOuter, signTypeRoles, isUiShell);
        // Ids of packages created so far are returned in the Result, even when some reports
        // failed.
        List<Integer> packageIds = new ArrayList<>();
        StringBuilder errorMsgs = new StringBuilder();

        for (Long reportId : reportIds) {
            Optional<Report> reportOpt = reportRepository.findById(reportId);
            try {
                // Reset from the outer value on every pass so that a scheme taken from one
                // report's own settings does not carry over to the next report.
                Long signOptionId = signOptionIdOuter;
                if (reportOpt.isPresent()) {
                    Report report = reportOpt.get();
                    Integer[] sigIds;
                    if (useSignOption) {
                        // Returning here stops the whole loop, so packages already created for
                        // earlier reports are not listed in this result.
                        if (signOptionId == null && report.getSignOptionId() == null) {
                            String msg = "Нет информации о варианте(схеме) подписания отчета. " +
                                    "Схема подписания д.б. задана до упаковки отчета. id=" + report.getId();
                            log.warn(msg);
                            return new Result(2, msg);
                        }
                        // When the caller gave no scheme, each report's own stored scheme is used.
                        if (signOptionId == null && report.getSignOptionId() != null) {
                            signOptionId = report.getSignOptionId();
                        }
                        sigIds = signOptionService.getArraySigners(signOptionId);
                    } else {
                        signOptionId = null; // без схемы подписания
                        if (signTypeRoles != null && signTypeRoles.length > 0) {
                            sigIds = signTypeRoles;
                        } else {
                            log.error("No use schema, but no signers list.");
                            throw new CreateTaLkException("Для упаковки без использования схемы требуется задать роли подписантов");
                        }
                    }

                    // Dispatches by plugin: KO reports are packed here, Conveyor reports by the
                    // conveyor service, and reports of any other plugin are neither packed nor
                    // recorded as errors.
                    if (report.getPluginId().equals(PluginEnum.KO.getPluginId())) {
                        packageIds.add(processOneOesFromDb(operId, report, sigIds, signOptionId, useSignOption, isUiShell));
                    } else if (report.getPluginId().equals(PluginEnum.CONVEYOR.getPluginId())) {
                        packageIds.add(prepareTaLkConveyorService.processOneOesFromDb(operId, report, sigIds, signOptionId, useSignOption, isUiShell));
                    }
                } else {
                    log.error("Результат упаковки отчета с id = {}: ОЭС не найден.", reportId);
                    errorMsgs.append("ОЭС не найден.");
                }
            } catch (CreateTaLkException | CreateTaLkNoFileException | OesFileException e) {
                String msg = String.format("Результат упаковки отчета: %s; ", e.getMessage());
                log.error("report id = {}", reportId);
                log.error(msg, e);
                errorMsgs.append(msg);
            } catch (CreateTaLkNoSignOrEcryptException e) {
                log.warn(e.getMessage());
                return new Result(3, e.getMessage());
            } catch (SignOptionException e) {
                log.error("get signers exception:", e);
                return new Result(1, e.getMessage());
            }
        }

        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован(ы).",
                    packageIds);
        }

        return new Result(1, errorMsgs.toString(),
                packageIds);
    }

    /**
     * Отчеты (отчет + приложения) в один файл (одно ТА)
     */
    private Result createTaLkFromDbMultiform(long operId, Long[] reportIds, boolean useSignOption, Long signOptionId,
                                             Integer[] signTypeRoles, boolean isUiShell) throws CreateTaLkOptionIdException {
        log.info("createTaLkFromDbMultiform reportIds={}, signOptionId={}", reportIds, signOptionId);
        Integer[] sigIds;
        List<Integer> packageIds = new ArrayList<>();
        StringBuilder errorMsgs = new StringBuilder();

        // Stays null if loading fails; the SignOptionMismatchException handler below reads it
        // after getSignOption, by which point it has been assigned.
        List<Report> reports = null;
        try {
            reports = reportReestrService.getReportsByIds(reportIds);

            // Conveyor reports cannot share a multiform package; the exception escapes this method
            // so the caller falls back to single-form.
            for (Report report : reports) {
                if (report.getPluginId().equals(PluginEnum.CONVEYOR.getPluginId())) {
                    throw new CreateTaLkOptionIdException("Расширение Конвейер не предполагает упаковку мультиформ");
                }
            }

            if (useSignOption) {
                // With no scheme given, one common scheme is derived from all the reports; the
                // empty-scheme and mismatch cases are reported by the catch blocks below as code
                // 2.
                if (signOptionId == null) {
                    signOptionId = signOptionService.getSignOption(reports);
                }

                sigIds = signOptionService.getArraySigners(signOptionId);
            } else {
                signOptionId = null; // без схемы подписания
                // Without a scheme the roles from the caller are used directly and no scheme id is
                // stored on the package.
                sigIds = signTypeRoles;
            }

        } catch (ReportReestrException e) {
            log.error("error while get report from DB:", e);
            loggerAPIService.logEvent(operId, "Упаковка ТАЛК в один файл", e.getMessage(), EventStates.ACTION_ERROR.Id());
            return new Result(1, e.toString());
        } catch (SignOptionException e) {
            log.error("error while get sign option:", e);
            loggerAPIService.logEvent(operId, "Упаковка ТАЛК в один файл", e.getMessage(), EventStates.ACTION_ERROR.Id());
            return new Result(1, e.toString());
        } catch (SignEmptyOptionException e) {
            log.warn("while get sign option:", e);
            loggerAPIService.logEvent(operId, "Упаковка ТАЛК в один файл", e.getMessage(), EventStates.WARNING.Id());
            return new Result(2,
                    "Не задана схема подписания в реестре отчетной информации. Необходимо задать схему подписания вручную.");
        } catch (SignOptionMismatchException e) {
            log.warn("sign option mismatch:{}", e.getMessage());
            // On a scheme mismatch the signer roles of all the reports are returned with the
            // result so the user can pick roles by hand.
            List<SignTypeRole> signTypeRoleList = signOptionService.getMultiSigners(reports);
            loggerAPIService.logEvent(operId, "Упаковка ТАЛК в один файл", e.getMessage(), EventStates.WARNING.Id());
            return new Result(2,
                    "Схемы подписания у разных отчетов разные. Необходимо задать роли подписантов вручную.",
                    signTypeRoleList);
        }

        try {
            // CreateTaLkOptionIdException from here is not caught and reaches createTaLkFromDb,
            // which falls back to single-form.
            int tpkgId = processListOesFromDbMultiform(operId, reports, sigIds, signOptionId, isUiShell);
            packageIds.add(tpkgId);
        } catch (CreateTaLkException | CreateTaLkNoFileException | OesFileException e) {
            String msg = String.format("Результат упаковки отчета: %s; ", e.getMessage());
            log.error("reports: {} ", reports);
            log.error(msg, e);
            errorMsgs.append(msg);
        } catch (CreateTaLkNoSignOrEcryptException e) {
            log.warn(e.getMessage());
            // Code 3 still carries packageIds, although the id is added only after a successful
            // return, so the list is empty here.
            return new Result(3, e.getMessage(), packageIds);
        }

        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован.",
                    packageIds);
        }

        return new Result(1, errorMsgs.toString(),
                packageIds);
    }

    /**
     * Обработка массива отчетов из реестра в один ТА.
     */
    @SneakyThrows
    private int processListOesFromDbMultiform(long operId, List<Report> reports, Integer[] signers, Long signOptionId, boolean isUiShell)
            throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkOptionIdException, CreateTaLkNoEncryptException, CreateTaLkNoSignException {
        log.info("Упаковка ТА ЛК из БД мультиформ. Начало.");
        // One Oes per report, plus one extra Oes for every additional OES found inside a report's
        // stored zip; all of them end up in a single package.
        List<Oes> oesList = new ArrayList<>();
        List<Path> oesFilePathList;

        for (Report report : reports) {
            List<Path> files = new ArrayList<>();
            List<Path> otherFiles = new ArrayList<>();
            List<Boolean> attorneys = new ArrayList<>();
            Oes oes = new Oes();
            oes.setReportId(report.getId());
            oesList.add(oes);

            Path oesFilePath;
            try {
                // A stored .zip is unpacked one level deep; a stored .xml is used directly with no
                // other files.
                oesFilePath = reportReestrService.getStoredReportFile(report);
                if (oesFilePath != null &&
                        oesFilePath.getFileName().toString().toLowerCase().endsWith(EXTENSION_ARCH)) {
                    //todo разобраться с рекурсией, сейчас просто смотрит только на 1 уровень вложенности
                    files.add(oesFilePath);
                    attorneys.add(false);
                    var newLists = unpackZips(files, attorneys);
                    oesFilePathList = seekOESs(newLists.getPaths());
                    // With exactly one OES in the zip, every other unpacked file becomes its
                    // otherFiles and is later checked as an attachment or extra file.
                    if (oesFilePathList.size() == 1) {
                        oesFilePath = oesFilePathList.get(0);
                        oes.setOesFilePath(oesFilePath);
                        oes.setOesInfo(ReportUtils.readOesInfo(oesFilePath));
                        for (Path path : newLists.getPaths()) {
                            if (oesFilePath != path) {
                                otherFiles.add(path);
                            }
                        }
                        oes.setOtherFiles(otherFiles);
                    }
                    // With several OES in the zip, the first fills this report's Oes and each
                    // further one gets its own Oes with the same report id; none of them gets
                    // other files.
                    if (oesFilePathList.size() > 1) {
                        oesFilePath = oesFilePathList.get(0);
                        oes.setOesFilePath(oesFilePath);
                        oes.setOtherFiles(new ArrayList<>());
                        oes.setOesInfo(ReportUtils.readOesInfo(oesFilePathList.get(0)));
                        // формируем доп ОЭСы
                        for (int i = 1; i < oesFilePathList.size(); i++) {
                            Oes oesFilesMulti = new Oes();
                            oesList.add(oesFilesMulti);
                            oesFilesMulti.setOtherFiles(new ArrayList<>());
                            oesFilesMulti.setOesFilePath(oesFilePathList.get(i));
                            oesFilesMulti.setReportId(report.getId());
                            oesFilesMulti.setOesInfo(ReportUtils.readOesInfo(oesFilePathList.get(i)));
                        }
                    }

                } else if (oesFilePath != null &&
                        oesFilePath.getFileName().toString().toLowerCase().endsWith(".xml")) {
                    oes.setOesFilePath(oesFilePath);
                    oes.setOtherFiles(new ArrayList<>());
                }
            } catch (ReportReestrException e) {
                log.error("Не удалось получить файл отчета из реестра отчетной информации: ", e);
                throw new CreateTaLkException("Не удалось получить файл отчета из реестра отчетной информации." +
                        "id отчета = " + report.getId() + ": " + e.getMessage());
            } catch (IOException | UnzipException e) {
                log.error("Не удалось распаковать файл отчета, полученный из реестра отчетной информации:", e);
                throw new CreateTaLkException("Не удалось распаковать файл отчета, полученный из реестра отчетной информации. " +
                        "id отчета = " + report.getId());
            } catch (CantReadOesFileException e) {
                log.error("Не удалось прочитать файл отчета, полученный из реестра отчетной информации:", e);
                throw new CreateTaLkException("Не удалось прочитать файл отчета, полученный из реестра отчетной информации. " +
                        "id отчета = " + report.getId());
            }

            // Reads the OES info again from oesFilePath, which for a zip is the first OES found,
            // and overwrites any value set above; a read failure aborts the whole multiform build.
            try {
                OesInfo oesInfo = ReportUtils.readOesInfo(oesFilePath);
                oes.setOesInfo(oesInfo);
            } catch (CantReadOesFileException e) {
                throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
            }
        }
        // Counts OES files, not reports: one report whose zip holds three OES passes, while a
        // single report with one XML file fails and triggers the single-form fallback.
        if (oesList.size() < 2) {
            throw new CreateTaLkOptionIdException("Количество переданных отчетов не соответствует режиму упаковки");
        }
        // -1 means no TPKG_OUT row yet; the callee stores the inserted id here so the reports can
        // still be marked as packed with that id when signing or encryption fails afterwards.
        AtomicLong atomicTpkgOutId = new AtomicLong(-1);
        try {
            // Source id 1 marks a package built from the registry; the route must be common to all
            // reports, see computeRoute.
            int tpkgId = processingListOesFromDiskMultiform(operId, oesList, new ArrayList<>(), signers, signOptionId, computeRoute(reports), 1, isUiShell, atomicTpkgOutId);
            setStatusReportsPacked(reports, (long) tpkgId);
            log.info("Упаковка ТА ЛК из БД. Конец.");
            return tpkgId;
        } catch (CreateTaLkNoSignOrEcryptException e) {
            // When no row was inserted the reports are still marked PACKED but get a null package
            // id.
            setStatusReportsPacked(reports, atomicTpkgOutId.get() > -1 ? atomicTpkgOutId.get() : null);
            throw e;
        }
    }


    /**
     * Устанавливаем статус отчетов "Упакован" при упаковке в TALK.
     */
    private void setStatusReportsPacked(List<Report> reports, Long tpkgOutId) {
        reports.forEach(report ->
        {
            // Only reports still in FORMED change to PACKED; reports in any other state keep their
            // state and package id.
            if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                report.setStatusReport(StatusReport.PACKED.getCode());
                report.setTpkgOutId(tpkgOutId);
                reportRepository.save(report);
            }
            // The parent multi-zip report of a child is also moved from FORMED to PACKED with the
            // same package id.
            if (report.getReportId() != null) {
                Optional<Report> optionalMultiZipReport = reportRepository.findById(report.getReportId());
                if (optionalMultiZipReport.isPresent()) {
                    if (optionalMultiZipReport.get().getStatusReport().equals(StatusReport.FORMED.getCode())) {
                        log.info("Устанавливаем статус PACKED multiZip в реестре: id={}", report.getReportId());
                        optionalMultiZipReport.get().setStatusReport(StatusReport.PACKED.getCode());
                        optionalMultiZipReport.get().setTpkgOutId(tpkgOutId);
                        reportRepository.save(optionalMultiZipReport.get());
                    }
                } else {
                    log.warn("setStatusReportsPacked Не найден multi-zip отчет id = {}", report.getReportId());
                }
            }
        });
        log.info("Установлен статус упакованных отчетов \"Упакован\"");
    }

    /**
     * Возвращает общий маршрут отчетов; null, если у первого отчета маршрут не задан или пуст.
     * Если маршруты отчетов различаются - ошибка.
     */
    private String computeRoute(List<Report> reports) throws CreateTaLkException {
        // Route rules: the first report decides; the first null route makes the result null;
        // differing non-null routes (compared ignoring case) throw. Examples: ["A", "a"] gives
        // "A"; ["A", null] gives null; [null, "B"] gives null at once; ["A", "B"] throws.
        String route = null;
        for (Report report : reports) {
            if (route == null && report.getPcRoute() != null) {
                route = report.getPcRoute();
            } else if (route == null && report.getPcRoute() == null) {
                return null;
            } else if (route != null && report.getPcRoute() != null && !route.equalsIgnoreCase(report.getPcRoute())) {
                throw new CreateTaLkException("Отчеты имеют не одинаковые маршруты, их упаковка в один ТА невозможна.");
            } else if (route != null && report.getPcRoute() == null) {
                return null;
            }
        }
        // A common route of "" is returned as null, and an empty report list also gives null.
        if (route != null && route.isEmpty()) {
            return null;
        }

        return route;
    }


    /**
     * Обработка одного заданного ОЭС из БД.
     *
     * @param report - отчет из реестра отчетов
     */
    private int processOneOesFromDb(long operId, Report report, Integer[] signers, Long signOptionId, boolean useSignOption, boolean isUiShell)
            throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignOrEcryptException {
        log.info("Упаковка ТА ЛК из БД. Начало.");
        Oes oes;
        Path oesFilePath;
        List<Path> files = new ArrayList<>();
        List<Path> otherFiles = new ArrayList<>();
        List<Boolean> attorneys = new ArrayList<>();
        try {
            // The registry returns the stored file; for a zip the first OES found becomes the
            // report and all other unpacked files become its otherFiles.
            oesFilePath = reportReestrService.getStoredReportFile(report);

            if (oesFilePath != null &&
                    oesFilePath.getFileName().toString().toLowerCase().endsWith(".zip")) {
                //todo разобраться с рекурсией, сейчас просто смотрит только на 1 уровень вложенности
                files.add(oesFilePath);
                attorneys.add(false);
                var newLists = unpackZips(files, attorneys);
                oesFilePath = seekFirstOES(newLists.getPaths());
                for (Path path : newLists.getPaths()) {
                    // Paths are compared by reference; the chosen OES path is one of the objects
                    // returned by unpackZips, so it is excluded from otherFiles.
                    if (oesFilePath != path) {
                        otherFiles.add(path);
                    }
                }
            }
        } catch (ReportReestrException e) {
            log.error("Не удалось получить файл отчета из реестра отчетной информации: ", e);
            throw new CreateTaLkException("Не удалось получить файл отчета из реестра отчетной информации." +
                    "id отчета = " + report.getId() + ": " + e.getMessage());
        } catch (IOException | UnzipException e) {
            log.error("Не удалось распаковать файл отчета, полученный из реестра отчетной информации:", e);
            throw new CreateTaLkException("Не удалось распаковать файл отчета, полученный из реестра отчетной информации. " +
                    "id отчета = " + report.getId());
        } catch (CantReadOesFileException e) {
            log.error("Не удалось прочитать файл отчета, полученный из реестра отчетной информации:", e);
            throw new CreateTaLkException("Не удалось прочитать файл отчета, полученный из реестра отчетной информации. " +
                    "id отчета = " + report.getId());
        }
        // Same -1 sentinel as in the multiform path, used to mark the report as packed even when
        // signing or encryption fails after insertion.
        AtomicLong atomicTpkgOutId = new AtomicLong(-1);
        try {
            oes = new Oes();
            oes.setOesFilePath(oesFilePath);
            oes.setReportId(report.getId());
            oes.setOtherFiles(otherFiles);
            oes.setOesInfo(ReportUtils.readOesInfo(oesFilePath));

            // The scheme is checked only when a scheme is in use; without one signOptionId is null
            // here.
            if (useSignOption && !signOptionService.isCorrectSignOption(signOptionId)) {
                log.error("Incorrect signOptionId:{}", signOptionId);
                throw new CreateTaLkException("Ошибочная схема подписания отчета  id отчета = " + report.getId());
            }

            // Source id 1 marks a registry package; the report's own route is used unchanged, and
            // passing report lets the archive name use its form code.
            int tpkgId = processingOneOesFromDisk(operId, oes, new ArrayList<>(), signers, signOptionId, report.getPcRoute(), 1, isUiShell, report, atomicTpkgOutId);
            setStatusReportsPacked(List.of(report), (long) tpkgId);
            log.info("Упаковка ТА ЛК из БД. Конец.");
            return tpkgId;
        } catch (CreateTaLkNoSignOrEcryptException e) {
            setStatusReportsPacked(List.of(report), atomicTpkgOutId.get() > -1 ? atomicTpkgOutId.get() : null);
            throw e;
        } catch (CantReadOesFileException e) {
            throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
        }

    }


    @Override
    public Result additionalPackaging(Integer[] ids) {
        // An empty or missing id list is rejected before any database access.
        if (ids == null || ids.length == 0) {
            return new Result(1, "Ошибка доупаковки: не передан список упаковок для доупаковки.");
        }

        // Every repack step depends on the command-line crypto utility being configured, so the
        // check runs before any package is touched.
        if (!profileDBService.isCryptoCPSet()) {
            return new Result(1, "Ошибка доупаковки: Некорректный файл/путь к файлу утилиты командной строки.");
        }

        boolean isNeedSign = false;
        // Packages are processed in order and the method returns on the first missing id or
        // failure, leaving earlier packages already repacked.
        for (Integer id : ids) {
            Optional<TpkgOut> tpkgOutOptional = tpkgOutRepoCrud.findById(id);
            if (tpkgOutOptional.isEmpty()) {
                log.error("Error additionalPackaging: TALK id={} not found in DB!", id);
                return new Result(1, "Ошибка доупаковки, не найдена упаковка, id=" + id);
            }
            TpkgOut tpkgOut = tpkgOutOptional.get();

            try {
                additionalPackagingOnePackage(tpkgOut);
            } catch (CreateTaLkException e) {
                return new Result(1, "Ошибка доупаковки: " + e.getMessage());
            }
            if (TpkgOutStateEnum.NEED_SIGN.getId().equals(tpkgOut.getStateId())) {
                isNeedSign = true;
            }
        }
        // After all packages are processed, any package found at NEED_SIGN gives code 1, prefixed
        // with a warning when no private certificate at all is configured.
        if (isNeedSign) {
            String mes = "";
            if (!profileDBService.isAnyPrivateCertFileSet()) {
                mes = "Нет данных ни по одному личному сертификату для подписи. ";
            }
            if (ids.length > 1) {
                mes = mes + "Выбранные ТА ЛК содержат неполный комплект требуемых ЭЦП.";
            } else {
                mes = mes + "ТА ЛК содержит неполный комплект требуемых ЭЦП.";
            }
            return new Result(1, mes);
        }
        // The public certificate check runs only when no package needed signing.
        if (!profileDBService.isPublicCertFileSet()) {
            return new Result(1, "Некорректный файл/путь к файлу публичного сертификата.");
        }

        return new Result(0, "Доупаковка выполнена.");
    }


    /**
     * Запускает согласно сценария процедуру доупаковки одного TPKG_OUT.
     */
    private void additionalPackagingOnePackage(TpkgOut tpkgOut) throws CreateTaLkException {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_REPACK_TA.id(), ShellAction.getExtName(),
                ShellAction.getVersion());
        // LK_FOIV packages are repacked through the API service with the LD dispatch method; every
        // other type goes through signing and matrix packing.
        if (TpkgOutTypeEnum.LK_FOIV.getId().equals(tpkgOut.getTypeId())) {
            //TODO проверить поведение
            try {
                tpkgOutAPIService.packTpkgOut(tpkgOut, DispatchMethodEnum.LD.getId());
            } catch (NotFoundException | TpkgOutException | TpkgOutFatalZipException | TpkgOutZipException e) {
                loggerAPIService.endAction(operId, "Ошибка доупаковки ТА.",
                        ActionStates.ACTION_ERROR.Id());
                log.error("Error packTpkgOut {}:", tpkgOut.getId(), e);
                throw new CreateTaLkException(e.getMessage());
            }
        } else {
            // Signing is attempted only for NEED_SIGN packages; the entity returned by sign
            // replaces the local one so packToMatrixAndEncrypt sees the new state.
            if (Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_SIGN.getId())) {
                log.info("need sign {}", tpkgOut);
                loggerAPIService.logEvent(operId, this.getClass().getName(), "Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется подписание.", EventStates.EXECUTED.Id());
                try {
                    tpkgOut = talkSignService.sign(operId, tpkgOut);
                } catch (CreateTaLkNoSignException e) {
                    loggerAPIService.endAction(operId, "Ошибка доупаковки ТА.",
                            ActionStates.ACTION_ERROR.Id());
                    log.error(e.getMessage(), e);
                    throw new CreateTaLkException(e.getMessage());
                }
            }

            prepareTaLkService.packToMatrixAndEncrypt(operId, tpkgOut);
            loggerAPIService.endAction(operId, "Процедура доупаковки завершена",
                    ActionStates.EXECUTED.Id());
        }
    }

    /**
     * Обработчик загруженных из формы файлов.
     *
     * @param allSigners id подписантов
     * @param isUiShell  true - из UI
     */
    private Result createTaLkFromDisk(long operId, List<Path> paths, List<Boolean> attorneys, Integer[] allSigners, boolean useSignOption, Long signOptionId, int packageOptionId, boolean isUiShell) throws CreateTaLkException, CreateTaLkNoSignOrEcryptException {
        log.info("Begin: create TALK");
        // With a scheme but no scheme id the user is asked to choose one (code 2); an id that
        // fails validation is an error (code 1).
        if (useSignOption && signOptionId == null) {
            log.info("no signOptionId set, returning to web");
            return new Result(2, "Не задан вариант подписания");
        }

        if (useSignOption && !signOptionService.isCorrectSignOption(signOptionId)) {
            log.error("Incorrect signOptionId:{}", signOptionId);
            return new Result(1, "Задан неверный вариант подписания");
        }

        List<Path> mainOesFiles = new ArrayList<>();
        List<Path> attorneyFiles = new ArrayList<>();
        List<Path> otherFiles = new ArrayList<>();

        // Splits the paths into OES files, attorney files (by their flag) and other files, then
        // pairs each OES with the other files to form the Oes list.
        PrepareTalkUtils.sortingByTypes(paths, attorneys, mainOesFiles, attorneyFiles, otherFiles);
        List<Oes> oesList = PrepareTalkUtils.formOesList(mainOesFiles, otherFiles);

        if (oesList.isEmpty()) {
            return new Result(1, "Процесс упаковки остановлен, так как ОЭС не найден. (Нет ни одного файла XML c подходящей структурой)");
        }
        // A multiform package needs at least two reports, so a single OES switches to single-form
        // automatically and a warning event is logged.
        if (oesList.size() == 1) {
            String msg = "упаковка ТАЛК: автоматическое переключение на режим синглформ - присутствует только 1 файл отчета";
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.WARNING);
            log.info(msg);
            packageOptionId = 2;
        }

        StringBuilder errorMsgs = new StringBuilder();
        if (packageOptionId == 1) { // multiform
            // Attachments cannot be matched to one of several reports, so loose extra files with
            // more than one OES stop the build and ask for single-form mode.
            if (oesList.size() > 1 && !otherFiles.isEmpty()) {
                log.error("Если к файлу отчёта (ОЭС) приложены сопроводительные файлы, то в заархивированном пакете отчётности может быть только один файл отчёта.");
                return new Result(1, "Процесс упаковки остановлен: " +
                        "если к файлу отчёта (ОЭС) приложены сопроводительные файлы, то в заархивированном пакете отчётности может быть только один файл отчёта. Переключитесь на режим упаковки в отдельные файлы.");
            }
            try {
                // Source id 2 marks a package from local disk; no route is passed, and the id
                // holder is a throwaway because nothing is marked packed here.
                processingListOesFromDiskMultiform(operId, oesList, attorneyFiles, allSigners, signOptionId, null, 2, isUiShell, new AtomicLong());
            } catch (CreateTaLkNoFileException | OesFileException e) {
                errorMsgs.append(e.getMessage());
            }
        } else if (packageOptionId == 2) {
            // Signing or encryption failures are held until every OES has been tried, so one
            // incomplete package does not stop the rest; only the last one is rethrown.
            CreateTaLkNoSignOrEcryptException createTaLkNoSignOrEcryptException = null; // warning
            for (Oes oes : oesList) {
                // singleform
                try {
                    // Each OES gets its own package, with the route derived from its own OES info;
                    // no registry report exists yet, so null is passed.
                    processingOneOesFromDisk(operId, oes, attorneyFiles, allSigners, signOptionId, PrepareTalkUtils.routeByOesInfo(oes.getOesInfo()), 2, isUiShell, null, new AtomicLong());
                } catch (CreateTaLkException e) {
                    log.error("", e);
                    errorMsgs.append("Результат обработки файла ")
                            .append(oes.getOesFilePath().getFileName().toString())
                            .append(": ").append(e.getMessage()).append("; ");
                } catch (CreateTaLkNoFileException | OesFileException e) {
                    errorMsgs.append(e.getMessage());
                } catch (CreateTaLkNoEncryptException | CreateTaLkNoSignException e) {
                    createTaLkNoSignOrEcryptException = e;
                }
            }
            if (null != createTaLkNoSignOrEcryptException) {
                throw createTaLkNoSignOrEcryptException;
            }
            log.info("Конец: Создание ТА ЛК");
        } else {
            errorMsgs.append("Недопустимый вариант упаковки.");
        }
        try {
            // Removes the parent directory of each uploaded path; once a directory is gone, later
            // paths in it fail the exists check and are skipped. Cleanup failures are only logged.
            for (Path path : paths) {
                if (path.toFile().getParentFile().exists()) {
                    FileUtils.cleanDirectory(path.toFile().getParentFile());
                    FileUtils.deleteDirectory(path.toFile().getParentFile());
                }
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }
        // On success this method ends the action itself; on failure the errors go back in the
        // result.
        if (errorMsgs.length() == 0) {
            loggerAPIService.endAction(operId, "ТА ЛК успешно сформирован(ы).",
                    ActionStates.EXECUTED.Id());
            return new Result(0, "ТА ЛК успешно сформирован(ы).");
        } else {
            return new Result(1, errorMsgs.toString());
        }
    }

    /**
     * Обработка список ОЭС в один ТАЛК.
     */
    private int processingListOesFromDiskMultiform(long operId, List<Oes> oesList, List<Path> attorneyFiles, Integer[] allSigners, Long signOptionId, String pc_route, int srcId, boolean isUiShell, AtomicLong atomicTpkgOutId)
            throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignException, CreateTaLkNoEncryptException {

        // One directory per millisecond: TA_LK/MULTIFORM/ followed by day, month, four-digit year,
        // an underscore, hours, minutes and seconds, an underscore and milliseconds, so multiform
        // runs started in the same second get separate incoming_files.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss_SSS");
        LocalDateTime createTime = LocalDateTime.now();
        String createTimeStr = createTime.format(dtf);


        // The relative path is stored on TPKG_OUT as its directory; the full path is where files
        // are written.
        Path tkDirRelatedPath = Path.of("TA_LK", "MULTIFORM", createTimeStr);
        Path tkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tkDirRelatedPath.toString());

        //defining dirs

        Path incomingFilesDirFullPath = Path.of(tkDirFullPath.toString(), "incoming_files");
        //creating dirs
        try {
            // incoming_files holds copies of everything that goes into the inner archive, plus
            // list.xml.
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }

        // Collected across all OES for the inner archive; attorney files are added only once.
        List<Path> copyOesAllFilesPath = new ArrayList<>();
        List<Path> foundAllAttaches = new ArrayList<>();
        List<Path> attorneyAllFiles = new ArrayList<>();

        // Each OES is validated and copied in turn, so a validation failure on a later OES leaves
        // the earlier copies in incoming_files.
        if (oesList != null && !oesList.isEmpty()) {
            for (Oes oes : oesList) {
                Path oesFile = oes.getOesFilePath();
                List<Path> otherFiles = oes.getOtherFiles();
                OesInfo oesInfo = oes.getOesInfo();
                log.info(oesInfo.toString());

                List<Path> allOtherFiles = new ArrayList<>(otherFiles);
                List<Path> foundAttaches = new ArrayList<>();
                List<OesAttachment> missedAttaches = new ArrayList<>();

                // Each declared attachment is matched by name, ignoring case, among the files that
                // came with this OES; a match is removed from the leftover list.
                for (OesAttachment attachment : oesInfo.getAttachments()) {
                    Path foundAttachFilePath = searchAttachFile(attachment.getFileName(), otherFiles);
                    if (foundAttachFilePath == null || !Files.exists(foundAttachFilePath)) {
                        log.info("Не существует сопроводительный файл " + attachment.getFileName());
                        missedAttaches.add(attachment);
                    } else {
                        allOtherFiles.remove(foundAttachFilePath);
                        foundAttaches.add(foundAttachFilePath);
                    }
                }
                // Any missing attachment stops the build; the names are joined with ", " and the
                // trailing separator is cut by setLength.
                if (!missedAttaches.isEmpty()) {
                    StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как отсутствуют ");
                    missedAttaches.forEach(path1 -> err.append(path1.getFileName()).append(", "));
                    err.setLength(err.length() - 2);
                    err.append(" для ").append(oesFile.getFileName());
                    throw new CreateTaLkNoFileException(err.toString());
                }

                List<Path> bothFiles = new ArrayList<>();

                // Attorney files are not extra files, but one that is also a declared attachment
                // is ambiguous and collected in bothFiles.
                for (Path attorneyFile : attorneyFiles) {
                    allOtherFiles.remove(attorneyFile);
                    if (foundAttaches.contains(attorneyFile)) {
                        bothFiles.add(attorneyFile);
                    }
                }

                // Whatever is neither a declared attachment nor an attorney file counts as an
                // extra file and stops the build.
                if (!allOtherFiles.isEmpty()) {
                    StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как присутствуют лишние файлы ");
                    allOtherFiles.forEach(path1 -> err.append(path1.getFileName().toString()).append(", "));
                    err.setLength(err.length() - 2);
                    throw new CreateTaLkException(err.toString());
                }

                if (!bothFiles.isEmpty()) {
                    StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как данные файлы одновременно являются как сопроводительными файлами так и файлами доверенностей ");
                    bothFiles.forEach(path1 -> err.append(path1.getFileName().toString()).append(", "));
                    err.setLength(err.length() - 2);
                    throw new CreateTaLkException(err.toString());
                }

                // The name comes from inside the OES, so it is resolved through resolveInsideDir
                // to keep the copy inside incoming_files.
                Path copyOesFilePath = resolveInsideDir(incomingFilesDirFullPath, oesInfo.getFileName());
                try {
                    // Files.copy without REPLACE_EXISTING throws when the target exists, so two
                    // OES or attachments with the same file name end in CreateTaLkException.
                    Files.copy(oesFile, copyOesFilePath);
                } catch (IOException e) {
                    throw new CreateTaLkException("Ошибка при копировании файла отчета " +
                            oesFile, e);
                }
                log.info("Файл отчета: {}", copyOesFilePath.getFileName().toString());
                copyOesAllFilesPath.add(copyOesFilePath);

                for (Path attachment : foundAttaches) {
                    try {
                        Files.copy(attachment, Path.of(incomingFilesDirFullPath.toString(), attachment.getFileName().toString()));
                    } catch (IOException e) {
                        throw new CreateTaLkException("Ошибка при копировании сопроводительных файлов.", e);
                    }
                }
                log.info("Сопроводительные файлы: ");
                foundAttaches.forEach(s -> log.info(s.getFileName().toString()));
                foundAllAttaches.addAll(foundAttaches);

                for (Path attorney : attorneyFiles) {
                    try {
                        // Attorney files are copied once per OES, so REPLACE_EXISTING lets the
                        // second and later copies overwrite the first instead of failing.
                        Files.copy(attorney, Path.of(incomingFilesDirFullPath.toString(), attorney.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        throw new CreateTaLkException("Ошибка при копировании файлов доверенностей.", e);
                    }
                }
                log.info("Файлы доверенностей: ");
                attorneyFiles.forEach(s -> log.info(s.getFileName().toString()));
                // Attorney files are collected only once, so the archive holds each attorney file
                // a single time regardless of the number of OES.
                if (attorneyAllFiles.isEmpty()) {
                    attorneyAllFiles.addAll(attorneyFiles);
                }

            }

            log.info("Создание файла описи list.xml");

            Path listXmlPath = Path.of(incomingFilesDirFullPath.toString(), "list.xml");

            PrepareTalkUtils.createListXmlMultiform(oesList, attorneyFiles, listXmlPath);

            // The first OES supplies the organisation code for the archive name; the OES entries
            // come from the incoming_files copies, while attachments and attorney files are read
            // from their source paths.
            Path innerArchiveTmp = createInnerArchive(oesList.get(0).getOesInfo(), copyOesAllFilesPath, foundAllAttaches,
                    listXmlPath, attorneyAllFiles, null);

            // The archive is built in the system temp directory and then moved beside
            // incoming_files, replacing any archive of the same name.
            Path innerArchive = Path.of(tkDirFullPath.toString(), innerArchiveTmp.getFileName().toString());
            try {
                Files.move(innerArchiveTmp, innerArchive, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании файла ТА ЛК " + innerArchiveTmp.getFileName(), e);
            }
            String pluginVersion;
            // A blank version is stored when the plugin is not registered.
            Plugin plugin = pluginsRegister.findById(OKO_PLUGIN_ID);
            if (plugin != null) {
                pluginVersion = plugin.getVersion();
            } else {
                pluginVersion = " ";
            }

            log.info("добавление информации в таблицы TPKG_OUT и TPKG_OUT_FILES");

            String msgSubject = "Multiform от " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

            try {
                // Option id 1 marks a multiform package; the row is inserted before signing so
                // later steps and the exception handlers can refer to its id.
                Integer tpkgOutId = insertDataToTpkgOut(OKO_PLUGIN_ID, pluginVersion, tkDirRelatedPath.toString(),
                        innerArchiveTmp.getFileName().toString(),
                        createTime, 1, srcId, 5, pc_route, signOptionId, isUiShell, msgSubject);
                atomicTpkgOutId.set(tpkgOutId);
                TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);
                for (Oes oes : oesList) {
                    List<TpkgOutFile> tpkgOutFiles = insertTpkgOutFilesForOneOes(tpkgOutId, oes);
                    // Only packages from local disk add the reports to the registry; rows with a
                    // guid, which insertTpkgOutFilesForOneOes sets from the OES, are then linked
                    // to the new report.
                    if (Integer.valueOf(TpkgOutSrcEnum.FROM_LOCAL_DISK.getId()).equals(tpkgOut.getSrcId())) {
                        Report reportFromOes = reportReestrService.addReportFromOes(tpkgOut, oes, OKO_PLUGIN_ID, pluginVersion);
                        tpkgOutFiles.forEach(tpkgOutFile -> {
                            if (StringUtils.hasText(tpkgOutFile.getGuid())) {
                                tpkgOutFile.setReportId(reportFromOes.getId());
                                tpkgOutFileRepoCrud.save(tpkgOutFile);
                            }
                        });
                    }
                }
                tpkgOutService.addUsersAccessToTpkgOutByRepAccessOrCurrentUser(tpkgOutId);

                massMailNotificationService.notifyTpkgOutFile(tpkgOutId);
                talkSignService.saveInfoAboutAllRequiredSigners(allSigners, tpkgOutId);
                // Signing may leave the package at NEED_SIGN, for additionalPackaging to finish
                // later, or move it to NEED_ENCRYPT, which is handled here.
                tpkgOut = talkSignService.sign(operId, tpkgOut);
                if (Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
                    log.info("Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется шифрование.");
                    try {
                        Path matrixFilePath = prepareTaLkService.packArchAndSignsToMatrix(tpkgOut);
                        prepareTaLkService.encryptTALK(tpkgOut, matrixFilePath);
                        prepareTaLkService.moveMatrixToStore(operId, tpkgOut, matrixFilePath);
                    } catch (EcnryptTALKException e) {
                        log.error(e.getMessage());
                        throw new CreateTaLkNoEncryptException("ТА ЛК сформирован не до конца. " +
                                "Для отправки отчета в ЛК необходимо завершить формирование ТАЛК в форме Исходящие " +
                                "и отправить его в соответствие с документацией. " +
                                e.getMessage(), e);
                    } finally {
                        // The notification is sent whether encryption succeeds or fails.
                        massMailNotificationService.notifyTpkgOut(tpkgOut, null);
                    }
                } else {
                    massMailNotificationService.notifyTpkgOut(tpkgOut, null);
                }
                return tpkgOutId;
            } catch (TpkgOutInsertException e) {
                log.error("Error while add tpkg_out:" + e.getMessage(), e);
                throw new CreateTaLkException("Ошибка добавление упаковки в СУБД.", e);
            } catch (TpkgOutAccesRightException e) {
                log.error("Error while add new acess to tpkg_out:", e);
                throw new CreateTaLkException("Ошибка добавление доступа пользователям.", e);
            } catch (ReportReestrException e) {
                log.error("Error while add new report to reestr:", e);
                throw new CreateTaLkException("Ошибка добавления отчета в реестр документов.", e);
            }

        } else {
            throw new CreateTaLkException("Не заданы файлы отчетов.");
        }
    }


    /**
     * Обработка одного ОЭС.
     */
    private int processingOneOesFromDisk(long operId, Oes oes, List<Path> attorneyFiles, Integer[] allSigners, Long signOptionId, String pc_route, int srcId, boolean isUiShell, Report report, AtomicLong atomicTpkgOutId)
            throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignException, CreateTaLkNoEncryptException {

        Path oesFile = oes.getOesFilePath();
        List<Path> otherFiles = oes.getOtherFiles();
        OesInfo oesInfo = oes.getOesInfo();
        log.info(oesInfo.toString());
        LocalDateTime createTime = LocalDateTime.now();
        // The package directory is derived from the OES info and the creation time.
        Path talkRelativeDirPath = PrepareTalkUtils.getTalkRelativeDirPath(oesInfo, createTime);
        Path talkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), talkRelativeDirPath.toString());

        Path incomingFilesDirFullPath = Path.of(talkDirFullPath.toString(), "incoming_files");
        //creating dirs
        try {
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }

        // Unlike the multiform path, the OES is copied before attachments are checked, so a later
        // validation failure leaves this copy in incoming_files.
        Path copyOesFilePath = resolveInsideDir(incomingFilesDirFullPath, oesInfo.getFileName());
        try {
            Files.copy(oesFile, copyOesFilePath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла отчета " +
                    oesFile, e);
        }

        List<Path> allOtherFiles = new ArrayList<>(otherFiles);
        List<Path> foundAttaches = new ArrayList<>();
        List<OesAttachment> missedAttaches = new ArrayList<>();

        // Same attachment rules as the multiform path: case-insensitive name match, missing
        // attachments, extra files and attachment/attorney overlaps each stop the build.
        for (OesAttachment attachment : oesInfo.getAttachments()) {
            Path foundAttachFilePath = searchAttachFile(attachment.getFileName(), otherFiles);
            if (foundAttachFilePath == null || !Files.exists(foundAttachFilePath)) {
                log.info("Не существует сопроводительный файл " + attachment.getFileName());
                missedAttaches.add(attachment);
            } else {
                allOtherFiles.remove(foundAttachFilePath);
                foundAttaches.add(foundAttachFilePath);
            }
        }
        if (!missedAttaches.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как отсутствуют ");
            missedAttaches.forEach(path1 -> err.append(path1.getFileName()).append(", "));
            err.setLength(err.length() - 2);
            err.append(" для ").append(oesFile.getFileName());
            throw new CreateTaLkNoFileException(err.toString());
        }

        List<Path> bothFiles = new ArrayList<>();

        for (Path attorneyFile : attorneyFiles) {
            allOtherFiles.remove(attorneyFile);
            if (foundAttaches.contains(attorneyFile)) {
                bothFiles.add(attorneyFile);
            }
        }

        if (!allOtherFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как присутствуют лишние файлы ");
            allOtherFiles.forEach(path1 -> err.append(path1.getFileName().toString()).append(", "));
            err.setLength(err.length() - 2);
            throw new CreateTaLkException(err.toString());
        }

        if (!bothFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как данные файлы одновременно являются как сопроводительными файлами так и файлами доверенностей ");
            bothFiles.forEach(path1 -> err.append(path1.getFileName().toString()).append(", "));
            err.setLength(err.length() - 2);
            throw new CreateTaLkException(err.toString());
        }

        for (Path attachment : foundAttaches) {
            try {
                Files.copy(attachment, Path.of(incomingFilesDirFullPath.toString(), attachment.getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании сопроводительных файлов.", e);
            }
        }
        log.info("Сопроводительные файлы: ");
        foundAttaches.forEach(s -> log.info(s.getFileName().toString()));

        for (Path attorney : attorneyFiles) {
            try {
                // No REPLACE_EXISTING here, so an attorney file named like a copied attachment
                // makes the copy fail.
                Files.copy(attorney, Path.of(incomingFilesDirFullPath.toString(), attorney.getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании файлов доверенностей.", e);
            }
        }
        log.info("Файлы доверенностей: ");
        attorneyFiles.forEach(s -> log.info(s.getFileName().toString()));

        Path listXmlPath = Path.of(incomingFilesDirFullPath.toString(), "list.xml");
        // Single-form inventory, built from this OES info and the attorney files.
        PrepareTalkUtils.createListXml(oesInfo, attorneyFiles, listXmlPath);

        log.info("Создан файл описи {}", listXmlPath);

        // report may be null for uploads; it only influences the archive name, see the
        // six-argument createInnerArchive.
        Path innerArchiveTmp = createInnerArchive(oesInfo, copyOesFilePath, foundAttaches, listXmlPath, attorneyFiles, report);

        Path innerArchive = Path.of(talkDirFullPath.toString(), innerArchiveTmp.getFileName().toString());
        try {
            Files.move(innerArchiveTmp, innerArchive, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла ТА ЛК " + innerArchiveTmp.getFileName(), e);
        }

        String pluginVersion;
        Plugin plugin = pluginsRegister.findById(OKO_PLUGIN_ID);
        if (plugin != null) {
            pluginVersion = plugin.getVersion();
        } else {
            pluginVersion = " ";
        }

        log.info("добавление информации в таблицы TPKG_OUT и TPKG_OUT_FILES");
        String msgSubject = PrepareTalkUtils.formMsgSubject(oes, report);
        try {
            // Option id 2 marks a single-form package, which starts at NEED_SIGN; the id is also
            // published through atomicTpkgOutId for callers that handle signing failures.
            Integer tpkgOutId = insertDataToTpkgOut(OKO_PLUGIN_ID, pluginVersion, talkRelativeDirPath.toString(),
                    innerArchive.getFileName().toString(),
                    createTime, 2, srcId, TpkgOutStateEnum.NEED_SIGN.getId(), pc_route, signOptionId, isUiShell, msgSubject);
            atomicTpkgOutId.set(tpkgOutId);

            List<TpkgOutFile> tpkgOutFiles = insertTpkgOutFilesForOneOes(tpkgOutId, oes);

            tpkgOutService.addUsersAccessToTpkgOutByRepAccessOrCurrentUser(tpkgOutId);
            massMailNotificationService.notifyTpkgOutFile(tpkgOutId);

            // Records one required-signer row per role id before signing, so sign can check which
            // signatures are still due.
            saveInfoAboutAllRequiredSigners(allSigners, tpkgOutId);
            TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);

            // Unlike the multiform path, the package notification goes out before signing and
            // registry linking.
            massMailNotificationService.notifyTpkgOut(tpkgOut, null);
            if (Integer.valueOf(TpkgOutSrcEnum.FROM_LOCAL_DISK.getId()).equals(tpkgOut.getSrcId())) {
                Report reportFromOes = reportReestrService.addReportFromOes(tpkgOut, oes, OKO_PLUGIN_ID, pluginVersion);
                tpkgOutFiles.forEach(tpkgOutFile -> {
                    if (StringUtils.hasText(tpkgOutFile.getGuid())) {
                        tpkgOutFile.setReportId(reportFromOes.getId());
                        tpkgOutFileRepoCrud.save(tpkgOutFile);
                    }
                });
            }

            // Encryption runs only when signing has moved the package to NEED_ENCRYPT; an
            // encryption failure becomes CreateTaLkNoEncryptException, which callers report as
            // code 3.
            tpkgOut = talkSignService.sign(operId, tpkgOut);
            if (Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
                log.info("Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется шифрование.");
                try {
                    Path matrixFilePath = prepareTaLkService.packArchAndSignsToMatrix(tpkgOut);
                    prepareTaLkService.encryptTALK(tpkgOut, matrixFilePath);
                    prepareTaLkService.moveMatrixToStore(operId, tpkgOut, matrixFilePath);
                } catch (EcnryptTALKException e) {
                    log.error(e.getMessage());
                    throw new CreateTaLkNoEncryptException("ТА ЛК сформирован не до конца. " +
                            "Для отправки отчета в ЛК необходимо завершить формирование ТАЛК в форме Исходящие " +
                            "и отправить его в соответствие с документацией. " +
                            e.getMessage(), e);
                }
            }
            return tpkgOutId;
        } catch (TpkgOutInsertException e) {
            log.error("Error while add tpkg_out:" + e.getMessage(), e);
            throw new CreateTaLkException("Ошибка добавление упаковки в СУБД.", e);
        } catch (TpkgOutAccesRightException e) {
            log.error("Error while add new acess to tpkg_out:", e);
            throw new CreateTaLkException("Ошибка добавление доступа пользователям.", e);
        } catch (ReportReestrException e) {
            log.error("Error while add new report to reestr:", e);
            throw new CreateTaLkException("Ошибка добавления отчета в реестр документов.", e);
        }
    }

    /**
     * Упаковывает отчёт и сопроводительные файлы в zip, формируя заархивированный пакет отчётности;
     * list.xml - опись содержимого отчётности
     * oesFiles - файлы отчётов, полученные от пользователя
     * attachments - сопроводительные файлы и attorneyFiles файлы доверенностей
     */
    private Path createInnerArchive(List<Path> oesFiles, List<Path> attachments, Path listXml, List<Path> attorneyFiles)
            throws CreateTaLkException {
        // Delegates with no name, so the archive gets a random name.
        return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles, null);
    }

    /**
     * Упаковывает отчёт и сопроводительные файлы в zip, формируя заархивированный пакет отчётности;
     * list.xml - опись содержимого отчётности
     * oesFiles - файлы отчётов, полученные от пользователя
     * attachments - сопроводительные файлы и attorneyFiles файлы доверенностей
     * fileNameIn - имя архива; если не задано, используется случайное
     */
    private Path createInnerArchive(List<Path> oesFiles, List<Path> attachments, Path listXml, List<Path> attorneyFiles, String fileNameIn)
            throws CreateTaLkException {
        log.info("Сборка внутреннего архива ТА ЛК без подписей. Начало.");

        // A random UUID name is the default; a non-empty fileNameIn replaces it.
        String fileName = UUID.randomUUID() + EXTENSION_ARCH;
        if (fileNameIn != null && !fileNameIn.isEmpty()) {
            fileName = fileNameIn;
        }

        // The archive is written to the system temp directory; callers move it into the package
        // directory afterwards.
        Path innerZipFile = Path.of(System.getProperty("java.io.tmpdir"), fileName);
        try (ZipArchiveOutputStream innerZOS = new ZipArchiveOutputStream(new FileOutputStream(innerZipFile.toFile()))) {

            // Entries are added in a fixed order: list.xml, then report files, attachments and
            // attorney files; try-with-resources closes the stream so the zip is finished before
            // it is returned.
            MyFileUtils.addFileToZip(innerZOS, listXml.toFile());
            for (Path oesFile : oesFiles) {
                MyFileUtils.addFileToZip(innerZOS, oesFile.toFile());
            }
            for (Path attachment : attachments) {
                MyFileUtils.addFileToZip(innerZOS, attachment.toFile());
            }
            for (Path attorneyFile : attorneyFiles) {
                MyFileUtils.addFileToZip(innerZOS, attorneyFile.toFile());
            }

        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при сборке ТА ЛК без подписей", e);
        }

        log.info("Сборка внутреннего архива ТА ЛК без подписей. Конец.");
        return innerZipFile;
    }

    private String createTAFileName(String tkFormCode, String kodOrg, LocalDateTime tkDateTime) {
        // Builds TA_<form>_KO-<org>_<timestamp>, splitting the organisation code at its first
        // slash. Example: form "F1" and kodOrg "1234/5" give TA_F1_KO-1234-5_<timestamp>; kodOrg
        // "1/2/3" gives regn "1" and filn "2/3". The result is transliterated and ".zip" is
        // appended.
        String tkDateTimeString = tkDateTime.format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss"));
        String s;
        if (kodOrg.contains("/")) {
            String regn = kodOrg.substring(0, kodOrg.indexOf('/'));
            String filn = kodOrg.substring(kodOrg.indexOf('/') + 1);
            s = String.format("TA_%s_KO-%s-%s_%s", tkFormCode, regn, filn,
                    tkDateTimeString);
        } else {
            s = String.format("TA_%s_KO-%s_%s", tkFormCode,
                    kodOrg, tkDateTimeString);
        }
        s = MyFileUtils.translitRusToEng(s) + EXTENSION_ARCH;
        return s;
    }

    /**
     * Упаковывает отчёт и сопроводительные файлы в zip, формируя заархивированный пакет отчётности;
     * list.xml - опись содержимого отчётности
     * oesFile - файл отчёта, полученный от пользователя
     * attachments - сопроводительные файлы и attorneyFiles файлы доверенностей
     */
    private Path createInnerArchive(OesInfo oesInfo, Path oesFile, List<Path> attachments, Path listXml,
                                    List<Path> attorneyFiles, Report report) throws CreateTaLkException {
        // Wraps the single report file in a list so both single-form and multiform share one
        // naming routine.
        List<Path> oesFiles = new ArrayList<>();
        oesFiles.add(oesFile);
        return createInnerArchive(oesInfo, oesFiles, attachments, listXml, attorneyFiles, report);
    }


    /**
     * Упаковывает отчёт и сопроводительные файлы в zip, формируя заархивированный пакет отчётности;
     * list.xml - опись содержимого отчётности
     * oesFiles - файлы отчётов, полученных от пользователя
     * attachments - сопроводительные файлы и attorneyFiles файлы доверенностей
     */
    private Path createInnerArchive(OesInfo oesInfo, List<Path> oesFiles, List<Path> attachments, Path listXml,
                                    List<Path> attorneyFiles,  Report report) throws CreateTaLkException {
        // Without OES info no name can be derived, so the archive gets a random name.
        if (oesInfo == null) {
            return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles);
        }

        if (oesFiles == null) {
            throw new CreateTaLkException("Не заданы файлы отчетов");
        }

        // More than one report file gives a MULTIFORM archive name, using the organisation code of
        // the OES info passed in.
        if (oesFiles.size() > 1) {
            String taFileName = createTAFileName("MULTIFORM", oesInfo.getKodOrg(), LocalDateTime.now());
            return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles, taFileName);
        } else {
            String taFileName;
            // The report's own form code replaces the OES form code only when the setting is "yes"
            // (any case) and a registry report with a non-blank form code is present.
            if ("yes".equalsIgnoreCase(configProperties.getTaLkFilenameFormCodeOnly()) && (report != null) && StringUtils.hasText(report.getFormCode())) {
                taFileName = createTAFileName(report.getFormCode(), oesInfo.getKodOrg(), LocalDateTime.now());
            } else {
                taFileName = createTAFileName(oesInfo.getKodForm(), oesInfo.getKodOrg(), LocalDateTime.now());
            }

            return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles, taFileName);
        }
    }

    /**
     * Сохраняет в таблицу TPKG_OUT_SIGNS информацию о всех требуемых подписантах.
     */
    private void saveInfoAboutAllRequiredSigners(Integer[] signers, Integer tpkgOutId) {
        log.info("Сохранение информации о всех необходимых подписантах для данного ТА ЛК.");
        TpkgOutSign tpSign;
        // One TPKG_OUT_SIGNS row per role id; duplicate ids give duplicate rows, and an id with no
        // role stored gets a row with a null role.
        for (int signer : signers) {
            tpSign = new TpkgOutSign();
            tpSign.setTpkgOutId(tpkgOutId);
            SignTypeRole signTypeRole = signTypeRoleRepo.findById(signer).orElse(null);
            tpSign.setSignTypeRole(signTypeRole);
            tpkgOutSignRepo.save(tpSign);
        }
    }

    /**
     * Добавляет в таблицу TPKG_OUT информацию по данному ТА ЛК.
     */
    private Integer insertDataToTpkgOut(String pluginId, String pluginVersion, String tkDirRelatedPath, String ieFileName,
                                        LocalDateTime createTime, int optionId, int reportSourceId, int state, String pc_route, Long signOptionId,
                                        boolean isUiShell, String msgSubject) throws TpkgOutInsertException {

        // Task id, type id, part count, blank package guid and archived flag are fixed; the route
        // goes into both pcRoute and pcRouteAuto, and each package gets a fresh random guid.
        TpkgOut tpkgOut = TpkgOut.builder()
                .pluginId(pluginId)
                .pluginVer(pluginVersion)
                .dirName(tkDirRelatedPath)
                .fileName(ieFileName)
                .dateCreate(createTime)
                .stateId(state)
                .taskId(2)
                .typeId(2)
                .optId(optionId)
                .srcId(reportSourceId)
                .partCnt(1)
                .guidPkg(" ")
                .msgSubject(msgSubject)
                .pcRoute(pc_route)
                .pcRouteAuto(pc_route)
                .signOptionId(signOptionId)
                .guidTpkg(UUID.randomUUID().toString())
                .uiShell(isUiShell ? 1 : 0)
                .archived(0)
                .build();
        // Returns the id produced by the repository insert, which callers use for all later rows.
        return tpkgOutRepo.insert(tpkgOut);
    }

    /**
     * Добавляет в таблицу TPKG_OUT_FILES информацию по файлам данного ТА ЛК.
     * Если в отчете присутствуют сопроводительные файлы, то заносится также информация и
     * об этих файлах.
     */
    private void insertTpkgOutFiles(List<Oes> oesList, Integer tpkgOutId) throws OesFileException {

        for (Oes oes : oesList) {
            insertTpkgOutFilesForOneOes(tpkgOutId, oes);
        }
    }

    private List<TpkgOutFile> insertTpkgOutFilesForOneOes(Integer tpkgOutId, Oes oes) throws OesFileException {
        List<TpkgOutFile> result = new ArrayList<>();
        OesInfo oesInfo = oes.getOesInfo();
        // The report row carries the OES guid, OKUD, form code and the regn and filn split from
        // the organisation code, plus the registry report id when the Oes has one.
        TpkgOutFile tpkgOutFile = TpkgOutFile.builder().tpkgId(tpkgOutId).stateId(1)
                .repType("1")
                .fileName(oesInfo.getFileName())
                .guid(oesInfo.getOesGuid())
                .okud(oesInfo.getOkud())
                .formCode(oesInfo.getKodForm())
                .regn(ReportUtils.getRegnFromKodOrg(oesInfo.getKodOrg()))
                .filn(ReportUtils.getFilnFromKodOrg(oesInfo.getKodOrg()))
                .dateReport(oesInfo.getReportDate())
                .dateCreate(oesInfo.getDateTimeCreate())
                .reportId(oes.getReportId()).build();
        tpkgOutFile.setId(tpkgOutFileRepo.insert(tpkgOutFile));
        result.add(tpkgOutFile);
        // One row per attachment declared in the OES, holding only its name, state and the
        // report's dates.
        for (OesAttachment oesAttachment : oesInfo.getAttachments()) {
            TpkgOutFile tpkgOutAttachFile = TpkgOutFile.builder().tpkgId(tpkgOutId)
                    .fileName(oesAttachment.getFileName())
                    .stateId(1).dateReport(oesInfo.getReportDate())
                    .dateCreate(oesInfo.getDateTimeCreate()).build();
            tpkgOutAttachFile.setId(tpkgOutFileRepo.insert(tpkgOutAttachFile));
            result.add(tpkgOutAttachFile);
        }
        // Returned rows already carry their generated ids, so callers can update and save them
        // again.
        return result;
    }

    /**
     * Формирует путь к файлу с заданным именем внутри указанной директории.
     */
    private Path resolveInsideDir(Path dir, String fileName) throws CreateTaLkException {
        // Rejects names that would escape the directory. Example: with dir /s/incoming_files,
        // "a.xml" is accepted, "../x.xml" normalises to /s/x.xml outside dir and throws, and "."
        // normalises to dir itself and throws.
        Path target = Path.of(dir.toString(), fileName);
        Path normalizedDir = dir.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedDir) || normalizedTarget.equals(normalizedDir)) {
            throw new CreateTaLkException("Недопустимое имя файла отчета: " + fileName);
        }
        // The unnormalised target is returned; the check uses only the normalised forms.
        return target;
    }

    /**
     * Ищет сопроводительный файл по имени в массиве переданых вместе с
     * файлом отчёта.
     */
    private Path searchAttachFile(String attachFileName, List<Path> otherFiles) {
        // Compares names ignoring case and keeps the last match when several files share a name;
        // returns null when none matches.
        Path foundFilePath = null;
        for (Path otherFile : otherFiles) {
            if (otherFile.getFileName().toString().equalsIgnoreCase(attachFileName)) {
                foundFilePath = otherFile;
            }
        }
        return foundFilePath;
    }

    /**
     * Carries the two parallel lists produced by unpackZips: paths[k] is a file and attorneys[k]
     * tells whether it is an attorney file.
     */
    @Data
    @AllArgsConstructor
    private static class Lists {
        List<Path> paths;
        List<Boolean> attorneys;
    }


}
