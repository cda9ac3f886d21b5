/*
 * Builds outgoing report transport packages (TA LK) from uploaded files or from reports held in
 * the report registry, records them in the tpkg_out tables, then signs them and, when the signing
 * step leaves them needing encryption, encrypts them. The disk path saves uploads to a temp
 * directory, unpacks archives and sorts the files into report (OES), attorney and other files. The
 * registry path fetches each report's stored file and unpacks it the same way. Both paths end in
 * processingOneOesFromDisk or processingListOesFromDiskMultiform. Those methods copy files into a
 * storage directory, write list.xml, zip everything, insert package rows, grant access, record
 * required signers and call the sign service. When the returned state is NEED_ENCRYPT, the storage
 * directory is zipped into a "matrix", encrypted through CryptoCP and cleaned up.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CheckOesFileStructureException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutInsertException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignOrEcryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkOptionIdException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.exception.SignOptionException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.tpkg.PrepareTaLkConveyorService;
import ru.ixravik.uc.uccontainer.service.tpkg.PrepareTalkUtils;
import ru.ixravik.uc.uccontainer.service.tpkg.SignOptionService;
import ru.ixravik.uc.uccontainer.service.tpkg.TALKSignService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageOutService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;
import java.util.Optional;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoFileException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrService;
import ru.ixravik.uc.uccontainer.exception.SignEmptyOptionException;
import ru.ixravik.uc.uccontainer.exception.SignOptionMismatchException;
import ru.ixravik.uc.uccontainer.model.db.PluginEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoEncryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.model.Oes;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import java.util.Objects;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import org.apache.commons.io.FileUtils;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.model.tk.OesAttachment;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;
import org.springframework.util.StringUtils;
import java.util.stream.Collectors;
import ru.ixravik.uc.uccontainer.exception.CryptoCPException;
import ru.ixravik.uc.uccontainer.exception.ProfileException;
import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.service.lk.CryptoCP;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import org.apache.commons.compress.utils.FileNameUtils;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;

/**
 * Spring service whose fields are constants and final injected collaborators, so calls share no
 * in-memory state and meet only in the database tables and the storage directories. The public
 * entry points are createTaLkFromDisk, createTaLkFromDb, additionalPackaging and forceEncrypt. The
 * packing, matrix and encryption methods are also part of the interface and can be run on packages
 * created earlier.
 */
@Service
public class PrepareTaLkServiceImpl implements PrepareTaLkService {

    private final static Logger log = LoggerFactory.getLogger(PrepareTaLkServiceImpl.class);

    /**
     * Matched by unpackZips against the lower-cased file name, so an upload named REPORT.ZIP is
     * unpacked as well.
     */
    private static final String EXTENSION_ARCH = ".zip";
    /**
     * Plugin id stored in every package that the two processing methods build, and used to look up
     * the plugin version written beside it.
     */
    private static final String OKO_PLUGIN_ID = "325476";
    private static final String PPED_PLUGIN_ID = "10819";
    private static final String CONVEYOR_PLUGIN_ID = "140114";

    /**
     * The three tpkg repositories hold a package, its file rows and its signer rows.
     * insertDataToTpkgOut writes the first two, saveInfoAboutAllRequiredSigners writes signer
     * rows, and forceEncrypt deletes the unsigned ones.
     */
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final TpkgOutSignRepo tpkgOutSignRepo;
    private final SignTypeRoleRepo signTypeRoleRepo;
    private final ReportRepository reportRepository;
    private final PluginsRegister pluginsRegister;
    private final LoggerAPIService loggerAPIService;
    private final ProfileDBService profileDBService;
    private final ProfileService profileService;
    /**
     * Registry access: getReportsByIds feeds the multiform path, and getStoredReportFile returns a
     * report's stored file, which is then handled as a zip, an xml or neither.
     */
    private final ReportReestrService reportReestrAPIService;
    /**
     * Signs a package and returns it; callers read the state on the returned object to decide
     * whether encryption follows.
     */
    private final TALKSignService talkSignService;
    private final SignOptionService signOptionService;
    private final TransportPackageOutService transportPackageOutService;
    private final MassMailNotificationService massMailNotificationService;
    private final ConfigProperties configProperties;
    private final PrepareTaLkConveyorService prepareTaLkConveyorService;
    /**
     * Supplies the storage root; package dirName values are relative to it, so every storage path
     * is rebuilt here as root plus dirName.
     */
    private final AppSettingsService appSettingsService;

    /**
     * Constructor injection keeps all seventeen collaborators final; Spring supplies each one.
     */
    @Autowired
    public PrepareTaLkServiceImpl(TpkgOutRepo tpkgOutRepo, TpkgOutFileRepo tpkgOutFileRepo,
                                  TpkgOutSignRepo tpkgOutSignRepo, SignTypeRoleRepo signTypeRoleRepo,
                                  ReportRepository reportRepository, PluginsRegister pluginsRegister,
                                  LoggerAPIService loggerAPIService, ProfileDBService profileDBService,
                                  ProfileService profileService, ReportReestrService reportReestrAPIService,
                                  TALKSignService talkSignService, SignOptionService signOptionService,
                                  TransportPackageOutService transportPackageOutService,
                                  MassMailNotificationService massMailNotificationService,
                                  ConfigProperties configProperties,
                                  PrepareTaLkConveyorService prepareTaLkConveyorService, AppSettingsService appSettingsService) {
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.tpkgOutSignRepo = tpkgOutSignRepo;
        this.signTypeRoleRepo = signTypeRoleRepo;
        this.reportRepository = reportRepository;
        this.pluginsRegister = pluginsRegister;
        this.loggerAPIService = loggerAPIService;
        this.profileDBService = profileDBService;
        this.profileService = profileService;
        this.reportReestrAPIService = reportReestrAPIService;
        this.talkSignService = talkSignService;
        this.signOptionService = signOptionService;
        this.transportPackageOutService = transportPackageOutService;
        this.massMailNotificationService = massMailNotificationService;
        this.configProperties = configProperties;
        this.prepareTaLkConveyorService = prepareTaLkConveyorService;
        this.appSettingsService = appSettingsService;
    }

    @Override
    public Result createTaLkFromDisk(
            final MultipartFile[] multipartFiles,
            final boolean[] attorneys,
            final int packageOptionId,
            final boolean useSignOption,
            final Long signOptionId,
            final Integer[] signTypeRoles
    ) {
        // Opens the logged action for this run; every return path below closes it, either here in
        // a catch block or inside the private overload.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DISK.id()
                , ShellAction.getExtName()
                , ShellAction.getVersion());

        // Declared outside the try blocks so the second block's handlers can delete the temp
        // directories it points to.
        List<Path> pathList;
        // массив из boolean переводим в list
        List<Boolean> attorneysList = new ArrayList<>();
        // The flags arrive parallel to the uploaded files, one per file by index; they are boxed
        // into a list because unpackZips rebuilds both lists together.
        for (boolean attorney : attorneys) {
            attorneysList.add(attorney);
        }

        // скопировать файлы из входных параметров в tmpDir
        try {
            // сохраняем файлы из запроса
            pathList = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);

            // распаковываем архивы
            Lists newLists = unpackZips(pathList, attorneysList);
            pathList = newLists.getPaths();
            attorneysList = newLists.getAttorneys();

        } catch (SaveMultipartFilesToTmpDirException e) {
            log.error("Error upload files to tmp dir ", e);
            String msg = "Ошибка при загрузке файлов во временную директорию:" + e.getMessage();
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (IOException | UnzipException e) {
            log.error("Error while unpacking uploaded arch ", e);
            String msg = "Ошибка при распаковке загруженного архива с отчетом:" + e.getMessage();
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        }

        try {

            seekOESs(pathList);

            Integer[] sigIds = null;
            // берем подписантов из схемы подписания
            if (useSignOption) {
	            sigIds = signOptionService.getArraySigners(signOptionId);
            } else {
                // проверка есть ли значения в ролях которые пришли с формы
                if (signTypeRoles != null && signTypeRoles.length > 0) {
                    log.debug("use array of sign roles from front");
                    sigIds = signTypeRoles;
                }
            }

            // Code 2 tells the caller that signers must be chosen first; the temp files are
            // removed before returning because nothing was packed.
            if (sigIds == null || sigIds.length == 0) {
                String msg = "Нет информации о подписантах отчета. Необходимо заполнить список подписантов до упаковки отчета.";
                deleteTmpFiles(pathList);
                loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id());
                return new Result(2, msg);
            }

            // The private overload receives useSignOption as its showSignOptionConfig flag and
            // always gets isUiShell true from this entry point; it ends the action itself on every
            // normal return.
            return createTaLkFromDisk(operId, pathList, attorneysList, sigIds, useSignOption, signOptionId, packageOptionId, true);

        } catch (CantReadOesFileException e) {
            log.error("Ошибка при чтении файла отчета", e);
            deleteTmpFiles(pathList);
            String msg = "Ошибка при чтении файла отчета: " + e.getMessage();
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (CreateTaLkException e) {
            log.error("Ошибка при упаковке ТАЛК", e);
            deleteTmpFiles(pathList);
            String msg = "Ошибка при упаковке ТАЛК: " + e.getMessage();
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (CreateTaLkNoSignOrEcryptException e) {
            log.warn(e.getMessage());
            deleteTmpFiles(pathList);
            loggerAPIService.endAction(operId, e.getMessage(), ActionStates.WARNING.Id());
            return new Result(3, e.getMessage());
        } catch (SignOptionException e) {
            log.error("get signers exception:", e);
            deleteTmpFiles(pathList);
            String msg = "Ошибка при упаковке ТАЛК: " + e.getMessage();
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, e.getMessage());
        }

    }


    /**
     * Returns the first .xml path, in list order, that TransportPackageUtils accepts as a report
     * file. XML files that fail the structure check are logged and skipped, and an exception is
     * thrown when none qualifies.
     */
    private Path seekFirstOES(List<Path> paths) throws CantReadOesFileException {
        for (Path path : paths) {
            if (path.getFileName().toString().toLowerCase().endsWith(".xml")) {
                try {
                    if (TransportPackageUtils.isOesFile(path)) return path;
                } catch (CheckOesFileStructureException e) {
                    log.warn("найден файл xml - не файл отчета.", e);
                }
            }
        }
        throw new CantReadOesFileException("В списке не найден файл отчета");
    }

    /**
     * Collects every .xml path that passes the report structure check, in list order. Unlike
     * seekFirstOES, it returns an empty list instead of throwing when nothing matches.
     */
    private List<Path> seekOESs(List<Path> paths) throws CantReadOesFileException {
        List<Path> oesList = new ArrayList<>();
        for (Path path : paths) {
            if (path.getFileName().toString().toLowerCase().endsWith(".xml")) {
                try {
	                if(TransportPackageUtils.isOesFile(path)) {
	                	oesList.add(path);
	                }
                } catch (CheckOesFileStructureException e) {
                	log.warn("найден файл xml - не файл отчета:" + path);
                }
            }
        }
        return oesList;
    }

    
    
    /**
     * Pair of parallel lists returned by unpackZips: paths and, by the same index, whether each
     * path is an attorney file. Lombok supplies the accessors, equality and the two-argument
     * constructor.
     */
    @Data
    @EqualsAndHashCode
    @AllArgsConstructor
    private class Lists {
        List<Path> paths;
        List<Boolean> attorneys;
    }

    /**
     * Walks the paths in order and keeps a counter of the original index. Example: paths [a.pdf,
     * b.zip holding x and y, c.xml] with flags [true, false, false] give paths [a.pdf, x, y,
     * c.xml] and flags [true, false, false, false]. A path without a flag at its index adds no
     * flag.
     */
    private Lists unpackZips(List<Path> paths, List<Boolean> attorneysList) throws IOException, UnzipException {
        List<Path> newList = new LinkedList<>();
        List<Boolean> newAttorneysList = new ArrayList<>();
        int i = 0;
        for (Path path : paths) {
            // A null entry fails this test and is copied through by the else branch unchanged.
            if (path != null && path.getFileName().toString().toLowerCase().endsWith(EXTENSION_ARCH)) {
                // The archive is extracted into its own parent directory, so the extracted files
                // share the temp directory that later cleanup removes.
                List<Path> unziped = MyFileUtils.unZipByOS(path, path.getParent());
                newList.addAll(unziped);
                {
                    // The archive is deleted once extracted, so only its contents stay on disk and
                    // in the returned list.
                    Files.deleteIfExists(path);
                    for (Path unzipedPath : unziped) {
                        //файлы из архива не помечаются как доверенности
                        newAttorneysList.add(false);
                    }
                }
            } else {
                // Non-archive paths keep their original flag, read by the original index i, not by
                // the position in the new list.
                newList.add(path);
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
        // Chooses the packing mode: option 1 tries one package for all reports and falls back to
        // one package per report when multiform is refused, option 2 packs each report separately,
        // and any other value gives code 1.
        log.info("start createTaLkFromDb reportIds={},{}", reportIds, packageOptionId);
        Result result;
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DB.id()
                , ShellAction.getExtName()
                , ShellAction.getVersion());
        // Without a signing option the caller must supply roles; this check runs before any report
        // is loaded.
        if(!useSignOption && (signTypeRoles == null || signTypeRoles.length < 1)) {
            result = new Result(1, "Для упаковки без использования схемы требуется задать роли подписантов");
            loggerAPIService.endAction(operId, result);
            return result;
        }
        // Example: option 1 with a single report stored as one xml yields fewer than two OES
        // files, so CreateTaLkOptionIdException is raised and the same report is packed
        // single-form under the same action id.
        if (packageOptionId == 1) {
            //Вариант первый - пакуем как есть
            try {
                result = createTaLkFromDbMultiform(operId, reportIds, useSignOption, signOptionId, signTypeRoles, isUiShell);
                loggerAPIService.endAction(operId, result);
                return result;
            } catch (CreateTaLkOptionIdException e) {
                // The refusal is only logged as a warning; the fallback result is what the action
                // is closed with and what the caller receives.
                log.warn(e.getMessage());
                //при ошибке варианта упаковки пакуем по одной форме
                result = createTaLkFromDbSingleform(operId, reportIds, useSignOption, signOptionId, signTypeRoles, isUiShell);
                loggerAPIService.endAction(operId, result);
                return result;
            }
        } else if (packageOptionId == 2) {
            //пакуем по одной форме
            result = createTaLkFromDbSingleform(operId, reportIds, useSignOption, signOptionId, signTypeRoles, isUiShell);
            loggerAPIService.endAction(operId, result);
            return result;
        } else {
            result = new Result(1, "Недопустимый вариант упаковки.");
            loggerAPIService.endAction(operId, result);
            return result;
        }
    }


    /**
     * Упаковка ТА ЛК для каждого отчета по отдельности
     * @param operId            идентификатор операции
     * @param reportIds         список идентификаторов отчетов
     * @param useSignOption     использовать вариант подписания
     * @param signOptionIdOuter вариант подписания, выбранный при упаковке
     * @param signTypeRoles     список кодов типов подписантов и ролей
     * @param isUiShell         признак вызова из UI
     * @return сообщение результата
     */

    private Result createTaLkFromDbSingleform(long operId,
                                              Long[] reportIds,
                                              boolean useSignOption,
                                              Long signOptionIdOuter,
                                              Integer[] signTypeRoles,
                                              boolean isUiShell) {
        // packageIds gathers the package id of each report packed, and errorMsgs collects
        // per-report failures, so one failing report does not stop the rest. A missing signing
        // option (code 2), an incomplete sign or encryption (code 3) or a signer lookup failure
        // (code 1) returns at once, without the ids gathered so far.
        List<Integer> packageIds = new ArrayList<>();
        StringBuilder errorMsgs = new StringBuilder();
        for (Long reportId : reportIds) {
            Optional<Report> reportOpt = reportRepository.findById(reportId);
            try {
                // Reset for each report from the caller's value, so a signing option taken from
                // one report does not carry over to the next.
                Long signOptionId = signOptionIdOuter;
                if (reportOpt.isPresent()) {
                    Report report = reportOpt.get();
                    Integer[] sigIds;
                    if (useSignOption) {
                        // An option passed by the caller wins; otherwise the report's own option
                        // is used, and if both are absent the whole run stops with code 2.
                        if (signOptionId == null && report.getSignOptionId() == null) {
                            String msg = "Нет информации о варианте(схеме) подписания отчета. Схема подписания д.б. задана до упаковки отчета. id=" + report.getId();
                            log.warn(msg);
                            return new Result(2, msg);
                        }
                        if (signOptionId == null && report.getSignOptionId() != null) {
                            signOptionId = report.getSignOptionId();
                        }
                        sigIds = signOptionService.getArraySigners(signOptionId);
                    } else { // without option
                        // Without an option the package stores no signing option id, and the given
                        // roles become the signer list for every report.
                        signOptionId = null;
                        if (signTypeRoles == null || signTypeRoles.length <= 0) {
                            log.error("No use schema, but no signers list.");
                            throw new CreateTaLkException("Для упаковки без использования схемы требуется задать роли подписантов");
                        } else {
                            sigIds = signTypeRoles;
                        }
                    }


                    // Reports are routed by plugin id: KO reports are packed here and Conveyor
                    // reports by the conveyor service. A report with any other plugin id adds
                    // neither a package id nor an error message.
                    if (report.getPluginId().equals(PluginEnum.KO.getPluginId())) {
                        packageIds.add(processOneOesFromDb(operId, report, sigIds, signOptionId, useSignOption, isUiShell));
                    } else if (report.getPluginId().equals(PluginEnum.CONVEYOR.getPluginId())) {
                        packageIds.add(prepareTaLkConveyorService.processOneOesFromDb(operId, report, sigIds, signOptionId, useSignOption, isUiShell));
                    }
                } else {
                    // A report id missing from the repository counts as an error, so the final
                    // result code becomes 1 while the other reports are still packed.
                    log.error("Результат упаковки отчета с id = " + reportId + ": ОЭС не найден.");
                    errorMsgs.append("ОЭС не найден.");
                }

            } catch (CreateTaLkException | CreateTaLkNoFileException | OesFileException e) {
                String msg = String.format("Результат упаковки отчета: %s; ", e.getMessage());
                log.error("report id = " + reportId);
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
        // Example: three ids with one missing and two packed give code 1 with the "not found" text
        // and a list of the two package ids.
        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован(ы).", packageIds);
        } else {
            return new Result(1, errorMsgs.toString(), packageIds);
        }
    }


    /**
     * Упаковка нескольких отчетов в один ТА ЛК
     * @param operId        идентификатор операции
     * @param reportIds     список идентификаторов отчетов
     * @param useSignOption использовать вариант подписания из реестра
     * @param signOptionId  вариант подписания
     * @param signTypeRoles список кодов типов подписантов и ролей
     * @param isUiShell     признак вызова из UI
     * @return сообщение результата
     */
    private Result createTaLkFromDbMultiform(long operId,
                                             Long[] reportIds,
                                             boolean useSignOption,
                                             Long signOptionId,
                                             Integer[] signTypeRoles,
                                             boolean isUiShell) throws CreateTaLkOptionIdException {
        // Builds one package for all given reports. Conveyor reports and cases that yield fewer
        // than two report files raise CreateTaLkOptionIdException, which propagates to
        // createTaLkFromDb for the single-form fallback. Other failures become result codes here.
        log.info("createTaLkFromDbMultiform reportIds={}, signOptionId={}", reportIds, signOptionId);
        List<Integer> packageIds = new ArrayList<>();
        StringBuilder errorMsgs = new StringBuilder();
        // Kept outside the try so the mismatch handler can still ask the signing service for the
        // combined signer roles of these reports.
        List<Report> reports = null;
        Integer[] sigIds;
        try {
            reports = reportReestrAPIService.getReportsByIds(reportIds);
            for (Report report : reports) {
                // Any Conveyor report makes the whole set unfit for one package; the exception
                // leaves this method uncaught.
                if (report.getPluginId().equals(PluginEnum.CONVEYOR.getPluginId())) {
                    throw new CreateTaLkOptionIdException("Расширение Конвейер не предполагает упаковку мультиформ");
                }
            }

            // With an option but no explicit id, getSignOption derives one shared by the reports.
            // It raises SignEmptyOptionException when none is set and SignOptionMismatchException
            // when the reports disagree, and each case ends with code 2 below.
            if (useSignOption) {
                if (signOptionId == null) {
                    signOptionId = signOptionService.getSignOption(reports);
                }
                sigIds = signOptionService.getArraySigners(signOptionId);
            } else { // without option
                // The roles were checked to be non-empty by createTaLkFromDb before this point.
                signOptionId = null;
                sigIds = signTypeRoles;
            }
        } catch (ReportReestrException e) {
        log.error("error while get report from DB:", e);
        loggerAPIService.logEvent(
                operId,
                "Упаковка ТАЛК в один файл",
                e.getMessage(),
                EventStates.ACTION_ERROR.Id());
            // e.toString() puts the exception class name in front of its message in the result
            // text.
            return new Result(1, e.toString());
        } catch (SignOptionException e) {
            log.error("error while get sign option:", e);
            loggerAPIService.logEvent(
                    operId,
                    "Упаковка ТАЛК в один файл",
                    e.getMessage(),
                    EventStates.ACTION_ERROR.Id());
            return new Result(1, e.toString());
        } catch (SignEmptyOptionException e) {
            log.warn("while get sign option:", e);
            loggerAPIService.logEvent(
                    operId,
                    "Упаковка ТАЛК в один файл",
                    e.getMessage(),
                    EventStates.WARNING.Id());
            // Code 2 asks the user to pick a signing option manually, because the registry holds
            // none for these reports.
            return new Result(2, "Не задана схема подписания в реестре отчетной информации. Необходимо задать схему подписания вручную.");
        } catch (SignOptionMismatchException e) {
            log.warn("sign option mismatch:{}", e.getMessage());
            // The mismatch result carries the signer roles collected from all reports, so the
            // caller can offer them for manual selection.
            List<SignTypeRole> signTypeRoleList = signOptionService.getMultiSigners(reports);
            loggerAPIService.logEvent(
                    operId,
                    "Упаковка ТАЛК в один файл",
                    e.getMessage(),
                    EventStates.WARNING.Id());
            return new Result(2, "Схемы подписания у разных отчетов разные. Необходимо задать роли подписантов вручную.", signTypeRoleList);
        }
        try {
            // Packing failures are turned into result text, but CreateTaLkOptionIdException passes
            // through to createTaLkFromDb.
            int tpkgId = processListOesFromDbMultiform(operId, reports, sigIds, signOptionId, isUiShell);
            packageIds.add(tpkgId);
        } catch (CreateTaLkException | CreateTaLkNoFileException | OesFileException e) {
            String msg = String.format("Результат упаковки отчета: %s; ", e.getMessage());
            log.error("reports: {} ", reports);
            log.error(msg, e);
            errorMsgs.append(msg);
        } catch (CreateTaLkNoSignOrEcryptException e) {
            log.warn(e.getMessage());
            // packageIds is still empty here, because the id is added only after
            // processListOesFromDbMultiform returns normally.
            return new Result(3, e.getMessage(), packageIds);
        }
        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован.", packageIds);
        } else {
            return new Result(1, errorMsgs.toString(), packageIds);
        }
    }


    /**
     * Builds one Oes per report, plus one more for each extra report file found in a report's
     * archive, then packs them all into one package with the routes merged by computeRoute. Fewer
     * than two Oes raise CreateTaLkOptionIdException. On success, or when signing or encryption is
     * left unfinished, reports in FORMED state are moved to PACKED.
     */
    private int processListOesFromDbMultiform(long operId, List<Report> reports, Integer[] signers, Long signOptionId, boolean isUiShell) throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkOptionIdException, CreateTaLkNoEncryptException, CreateTaLkNoSignException {
        try {
            log.info("Упаковка ТА ЛК из БД мультиформ. Начало.");

            List <Oes>     oesList = new ArrayList<>();
            List <Path>    files = new ArrayList<>();
            List <Path>    otherFiles = new ArrayList<>();
            List <Boolean> attorneys = new ArrayList<>();
            List <Oes>     additionalOesList = new ArrayList<>();

            Path oesFilePath;
            for(Report report:reports){
                // The Oes is added to the list first and filled in afterwards; an Oes whose stored
                // file is neither a zip nor an xml keeps no file path.
                Oes oes = new Oes();
                oes.setReportId(report.getId());
                oesList.add(oes);
                oes.setAttorneyFiles(new ArrayList<>());
                try {
                    oesFilePath = reportReestrAPIService.getStoredReportFile(report);
                    if ( (oesFilePath != null) &&
                          oesFilePath.getFileName().toString().toLowerCase().endsWith(".zip") ) {
                        // Fresh lists for each report, so files extracted for one report are not
                        // carried into the next.
                        files = new ArrayList<>();
                        attorneys = new ArrayList<>();
                        otherFiles = new ArrayList<>();
                        files.add(oesFilePath);
                        attorneys.add(false);
                        Lists newLists;
                        // unpackZips extracts into the archive's directory and deletes the
                        // archive; the attorney flag false marks the stored archive as not an
                        // attorney file.
                        newLists = unpackZips(files, attorneys);
                        List <Path> oesFilePathList = seekOESs(newLists.getPaths());
                        // With exactly one report file in the archive, every other extracted file
                        // becomes an other file of this Oes and is later checked against the
                        // report's declared attachments.
                        if(oesFilePathList.size() == 1){
                            oesFilePath = oesFilePathList.get(0);
                            oes.setOesFilePath(oesFilePath);
                            oes.setOesInfo(TransportPackageUtils.readOesInfo(oesFilePath));
                            for(Path path: newLists.getPaths()){
                                // Identity comparison is enough here because seekOESs returns the
                                // very Path objects taken from newLists.getPaths().
                                if(oesFilePath == path){
                                    continue;
                                }
                                otherFiles.add(path);
                                continue;
                            }
                            oes.setOtherFiles(otherFiles);
                        }
                        // With several report files, the first belongs to this Oes and each
                        // further one gets its own Oes with the same report id. The non-report
                        // files of that archive are attached to none of them, and
                        // insertDataToTpkgOut later writes one file row per Oes.
                        if(oesFilePathList.size() > 1){
                            oesFilePath = oesFilePathList.get(0);
                            oes.setOesFilePath(oesFilePath);
                            oes.setOtherFiles(new ArrayList<>());
                            oes.setOesInfo(TransportPackageUtils.readOesInfo(oesFilePathList.get(0)));
                            for(int i = 1; i < oesFilePathList.size(); i++){
                                Oes oesFilesMulti = new Oes();
                                oesList.add(oesFilesMulti);
                                oesFilesMulti.setAttorneyFiles(new ArrayList<>());
                                oesFilesMulti.setOtherFiles(new ArrayList<>());
                                oesFilesMulti.setOesFilePath(oesFilePathList.get(i));
                                oesFilesMulti.setReportId(report.getId());
                                oesFilesMulti.setOesInfo(TransportPackageUtils.readOesInfo(oesFilePathList.get(i)));
                            }
                        }
                    }else if ( ( oesFilePath != null) &&
                             oesFilePath.getFileName().toString().toLowerCase().endsWith(".xml") ){
                        oes.setOesFilePath(oesFilePath);
                        oes.setOtherFiles(new ArrayList<>());
                    }
                } catch (ReportReestrException e) {
                    log.error("Не удалось получить файл отчета из реестра отчетной информации: ", e);
                    throw new CreateTaLkException("Не удалось получить файл отчета из реестра отчетной информации." +
                            "id отчета = " + report.getId() + ": " + e.getMessage());
                } catch (IOException | UnzipException e) {
                    log.error("Не удалось распаковать файл отчета, полученный из реестра отчетной информации:", e);
                    throw new CreateTaLkException("Не удалось распаковать файл отчета, полученный из реестра отчетной информации. id отчета = " + report.getId());
                } catch (CantReadOesFileException e) {
                    log.error("Не удалось прочитать файл отчета, полученный из реестра отчетной информации:", e);
                    throw new CreateTaLkException("Не удалось прочитать файл отчета, полученный из реестра отчетной информации. id отчета = " + report.getId());
                }
                try {
                    // Re-reads the header from oesFilePath, which by now points at the extracted
                    // report file for archives. This overwrites any OesInfo set above for this
                    // report's own Oes, and the extra Oes keep theirs.
                    OesInfo oesInfo = TransportPackageUtils.readOesInfo(oesFilePath);
                    oes.setOesInfo(oesInfo);
                } catch (CantReadOesFileException e) {
                    throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
                }
            }
            // Example: one report whose archive holds three report files yields three Oes and
            // passes; one report stored as a single xml yields one Oes and triggers the fallback.
            if(oesList.size() < 2){
                throw  new CreateTaLkOptionIdException("Количество переданных отчетов не соответствует режиму упаковки");
            }
            try {
                // Source id 1 marks packages built from registry reports; the disk path passes 2.
                // The route is shared by all reports or null.
                int tpkgId = processingListOesFromDiskMultiform(operId,oesList, signers, signOptionId, computeRoute(reports), 1, isUiShell);
                // Only reports in FORMED state change status; reports already in another state are
                // left as they are.
                reports.forEach(report -> {
                    if(report.getStatusReport().equals(StatusReport.FORMED.getCode())){
                        report.setStatusReport(StatusReport.PACKED.getCode());
                        reportRepository.save(report);
                    }
                });
                log.info("Установлен статус упакованных отчетов \"упакован\"");
                log.info("Упаковка ТА ЛК из БД. Конец.");
                return tpkgId;
            } catch (CreateTaLkNoSignOrEcryptException e){
                // Even when signing or encryption is left unfinished the package exists, so the
                // reports are still marked PACKED before the exception is passed on.
                reports.forEach(report -> {
                    if(report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                        report.setStatusReport(StatusReport.PACKED.getCode());
                        reportRepository.save(report);
                    }
                });
                throw e;
            }
        } catch (Throwable undeclared) {
            // Every exception, checked or not, leaves unchanged through rethrow, so callers see
            // the declared exception types they catch.
            throw rethrow(undeclared);
        }
    }

    // Returns the route shared by all reports, or null if any report has none
    private String computeRoute(List<Report> reports) throws CreateTaLkException {
        // Example: routes "R" and "r" give "R", since the comparison ignores case. "R" then null
        // gives null, a first report without a route gives null at once, and "R" then "S" throws.
        // An empty shared route is returned as null, and so is an empty report list.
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
        if (route != null && route.isEmpty()) {
            return null;
        }
        return route;
    }

    /**
     * <p>private int processOneOesFromDb</p>
     * <p>
     * упаковка ТА ЛК из БД
     *
     * @param useSignOption - признак проверки схемы подписания
     * @param isUiShell     - флаг, сигнализирующий, что вызвано из UI
     * @return идентификатор упакованного файла в БД
     */
    private int processOneOesFromDb(long operId,
                                    Report report,
                                    Integer[] signers,
                                    Long signOptionId,
                                    boolean useSignOption,
                                    boolean isUiShell) throws CreateTaLkException,
            CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignOrEcryptException {
        // Packs one registry report: gets its stored file, extracts it if it is an archive, checks
        // the signing option when one is used, then calls processingOneOesFromDisk with the
        // report's own route and source id 1. FORMED reports become PACKED on success and on
        // unfinished signing or encryption.
        log.info("Упаковка ТА ЛК из БД. Начало.");

        List<Path> files = new ArrayList<>();
        List<Path> otherFiles = new ArrayList<>();
        List<Boolean> attorneys = new ArrayList<>();

        Path oesFilePath;
        try {
            oesFilePath = reportReestrAPIService.getStoredReportFile(report);
            // For a stored xml, or an unusable result, the path is used as returned and the
            // other-files list stays empty.
            if (oesFilePath != null && oesFilePath.getFileName().toString().toLowerCase().endsWith(".zip")) {
                //добавим архив в список на распаковку
                files.add(oesFilePath);
                attorneys.add(false);

                //распакуем файл
                Lists newLists = unpackZips(files, attorneys);
                // The first file that passes the report structure check becomes the main file;
                // every other extracted file is treated as an attachment or attorney candidate.
                oesFilePath = seekFirstOES(newLists.getPaths());
                for (Path path : newLists.getPaths()) {
                    // Identity comparison works because seekFirstOES returns an element of the
                    // same list being iterated.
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
            throw new CreateTaLkException("Не удалось распаковать файл отчета, полученный из реестра отчетной информации." +
                    " id отчета = " + report.getId());
        } catch (CantReadOesFileException e) {
            log.error("Не удалось прочитать файл отчета, полученный из реестра отчетной информации:", e);
            throw new CreateTaLkException("Не удалось прочитать файл отчета, полученный из реестра отчетной информации." +
                    " id отчета = " + report.getId());
        }

        try {
            Oes oes = new Oes();
            oes.setOesFilePath(oesFilePath);
            oes.setReportId(report.getId());
            oes.setOtherFiles(otherFiles);
            oes.setAttorneyFiles(new ArrayList<>());

            // The option is validated after extraction and before anything is written to storage,
            // so an invalid option creates no package.
            if(useSignOption && !signOptionService.isCorrectSignOption(signOptionId)) {
                log.error("Incorrect signOptionId:{}", signOptionId);
                throw new CreateTaLkException("Ошибочная схема подписания отчета  id отчета = " + report.getId());
            }

            // isUiShell is passed through from the caller; the package id returned is what
            // createTaLkFromDbSingleform collects.
            int tpkgId = processingOneOesFromDisk(operId, oes, signers, signOptionId, report.getPcRoute(), 1, isUiShell);

            //обновим статус
            if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                report.setStatusReport(StatusReport.PACKED.getCode());
                reportRepository.save(report);
            }
            log.info("Упаковка ТА ЛК из БД. Конец.");
            return tpkgId;
        } catch (CreateTaLkNoSignOrEcryptException e) {
            //обновим статус
            if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                report.setStatusReport(StatusReport.PACKED.getCode());
                reportRepository.save(report);
            }

            throw e;
        }
    }

    /**
     * <p>public Result additionalPackaging</p>
     * <p>
     * Доупаковка ТА ЛК
     *
     * @param ids - список упаковок для доупаковки
     * @return результат доупаковки
     */
    @Override
    public Result additionalPackaging(Integer[] ids) {
        //проверим идентификаторы упаковок
        if (ids == null || ids.length == 0) {
            // Finishes packages created earlier: each one is signed if it still needs signatures,
            // then zipped into a matrix and encrypted if it needs encryption. The first package
            // that fails stops the loop with code 1, and the packages before it keep their new
            // state.
            return new Result(1, "Ошибка доупаковки: не передан список упаковок для доупаковки.");
        }

        // The command-line crypto utility has to be configured before any package is touched,
        // since both signing and encryption depend on it.
        if (!profileDBService.isCryptoCPSet()) {
            return new Result(1, "Ошибка доупаковки: Некорректный файл/путь к файлу утилиты командной строки.");
        }

        boolean isNeedSign = false;

        //поочередная доупаковка пакетов
        for (Integer id : ids) {

            // Ids not found are logged and skipped, so a batch of unknown ids ends in the success
            // message.
            TpkgOut tpkgOut = tpkgOutRepo.findById(id);
            if (tpkgOut != null) {
                try {
                    additionalPackagingOnePackage(tpkgOut);
                } catch (CreateTaLkException e) {
                    return new Result(1, "Ошибка доупаковки: " + e.getMessage());
                }
                // A state id of 5 after the step sets isNeedSign, which turns the result into the
                // message about missing signatures.
                if (tpkgOut.getStateId().intValue() == 5) {
                    isNeedSign = true;
                }
            } else {
                log.error("Не найден ТА ЛК с идентификатором = " + id);
            }
        }

        // Example: two ids with no private certificate configured give one message made of both
        // sentences, the certificate notice first.
        if (isNeedSign) {
            String mes = "";
            if (!profileDBService.isAnyPrivateCertFileSet()) {
                mes = "Нет данных ни по одному личному сертификату для подписи. ";
            }

            if (ids.length > 1) {
                mes += "Выбранные ТА ЛК содержат неполный комплект требуемых ЭЦП.";
            } else if (ids.length == 1) {
                mes += "ТА ЛК содержит неполный комплект требуемых ЭЦП.";
            }

            return new Result(1, mes);
        } else {
            // When no package still needs signatures, the result also depends on a public
            // certificate being configured; this is checked after the packages were processed.
            if (!profileDBService.isPublicCertFileSet()) {
                return new Result(1, "Некорректный файл/путь к файлу публичного сертификата.");
            }
            return new Result(0, "Доупаковка выполнена.");
        }
    }

    /**
     * <p>private void additionalPackagingOnePackage</p>
     * <p>
     * Доупаковка ТА ЛК
     *
     * @param tpkgOut - пакет для доупаковки
     * @see TpkgOut
     */
    private void additionalPackagingOnePackage(TpkgOut tpkgOut) throws CreateTaLkException {
        // Each package gets its own logged action. On failure the action is closed before the
        // exception leaves, either here or inside packToMatrixAndEncrypt.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_REPACK_TA.id(), ShellAction.getExtName(),
                ShellAction.getVersion());

        if (Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_SIGN.getId())) {
            //если требуется подписание
            log.info("need sign {}", tpkgOut);
            loggerAPIService.logEvent(operId, this.getClass().getName(),
                    "Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется подписание.",
                    EventStates.EXECUTED.Id());
            // добавим подпись
            try {
                // Only the state id is copied from the signed result onto tpkgOut.
                // packToMatrixAndEncrypt and additionalPackaging then read the new state from this
                // object.
                tpkgOut.setStateId(talkSignService.sign(operId, tpkgOut).getStateId());
            } catch (CreateTaLkNoSignException e) {
                loggerAPIService.endAction(operId, "Ошибка доупаковки ТА.",
                        ActionStates.ACTION_ERROR.Id());
                log.error(e.getMessage(), e);
                throw new CreateTaLkException(e.getMessage());
            }
        }
        //упакуем в матрицу и зашифруем
        packToMatrixAndEncrypt(operId, tpkgOut);
        loggerAPIService.endAction(operId, "Процедура доупаковки завершена", ActionStates.EXECUTED.Id());
    }


    /**
     * Runs three steps in a fixed order when the package needs encryption. The matrix is built
     * from the storage directory, then encrypted while it still sits in its matrix subdirectory,
     * then moved into storage, after which signatures and xml files are deleted. Encryption
     * failures are rethrown as CreateTaLkException after the action is closed with an error.
     */
    @Override
    public void packToMatrixAndEncrypt(long operId, TpkgOut outTpkg) throws CreateTaLkException {
        // проверим, что состояние тпакета требует шифрования
        if (Objects.equals(outTpkg.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            loggerAPIService.logEvent(operId,
                    this.getClass().getName(),
                    "Проверка статуса ТА:"+ outTpkg.getFileName() +" требуется шифрование.",
                    EventStates.EXECUTED.Id());

            try {
                Path matrixFilePath = packArchAndSignsToMatrix(outTpkg);
                encryptTALK(outTpkg, matrixFilePath);
                moveMatrixToStore(operId, outTpkg, matrixFilePath);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                loggerAPIService.logEvent(operId,
                        this.getClass().getName(),
                        "Шифрование ТА не выполненно: " + e.getMessage(),
                        EventStates.ACTION_ERROR.Id());
                loggerAPIService.endAction(operId, "Ошибка дупаковки ТА.", ActionStates.ACTION_ERROR.Id());
                throw new CreateTaLkException(e.getMessage());
            } catch (CreateTaLkException e) {
                log.error(e.getMessage());
                loggerAPIService.endAction(operId, "Ошибка дупаковки ТА.", ActionStates.ACTION_ERROR.Id());
                throw e;
            }
        }
    }

    @Override
    public void removePrefixFromFileNameForConveyor(TpkgOut tpkgOut) {
        // Conveyor packages lose the "arch_" prefix, and the row is updated only when the name
        // really changes, compared ignoring case; other tasks are left untouched.
        if (Objects.equals(tpkgOut.getTaskId(), TpkgTaskEnum.CONVEYOR.getId())) {
            final String newFileName = MyFileUtils.removePrefix(tpkgOut.getFileName(), "arch_");
            if (!tpkgOut.getFileName().equalsIgnoreCase(newFileName)){
                tpkgOut.setFileName(newFileName);
                tpkgOutRepo.update(tpkgOut);
            }
        }
    }

    @Override
    public String getFileNameForConveyor(TpkgOut tpkgOut) {
        // Same renaming as above without persisting it; packArchAndSignsToMatrixZip uses it to
        // name the matrix.
        if (Objects.equals(tpkgOut.getTaskId(), TpkgTaskEnum.CONVEYOR.getId())) {
            return MyFileUtils.removePrefix(tpkgOut.getFileName(), "arch_");
        }
        return tpkgOut.getFileName();
    }

    /**
     * Формирование ТА ЛК из файлов на диске
     */
    private Result createTaLkFromDisk(long operId,
                                  List<Path> paths,
                                  List<Boolean> attorneys,
                                  Integer[] signers,
                                  boolean showSignOptionConfig,
                                  Long signOptionId,
                                  int packageOptionId, boolean isUiShell) throws CreateTaLkException, CreateTaLkNoSignOrEcryptException {
        // Sorts the given files, checks them, then packs one package for all report files (option
        // 1) or one per report file (option 2). Every normal return deletes the temp files and
        // closes the action. CreateTaLkException and unfinished sign or encryption exceptions
        // leave to the public caller, which does both.
        log.info("Begin: create TALK");
        // With option mode on but no option chosen, code 2 sends the user back to pick one.
        if (showSignOptionConfig && signOptionId == null) {
            log.info("no signOptionId set, returning to web");
            return endDiskPacking(operId, paths, new Result(2, "Не задан вариант подписания"));
        }

        if (showSignOptionConfig && !signOptionService.isCorrectSignOption(signOptionId)) {
            log.error("Incorrect signOptionId:{}", signOptionId);
            return endDiskPacking(operId, paths, new Result(1, "Задан неверный вариант подписания"));
        }

        // создадим списки файлов под каждую задачу
        List<Path> mainOesFiles = new ArrayList<>();
        List<Path> attorneyFiles = new ArrayList<>();
        List<Path> otherFiles = new ArrayList<>();
        List<Path> errFiles = new ArrayList<>();
        // Reset for every file, so a structure exception leaves the file classed as non-report.
        boolean isOes;
        // attorneys is read by the same index as paths; a file without a flag is not an attorney.
        for (int i=0; i<paths.size(); i++) {
            Path filePath = paths.get(i);
            log.info("обработка файла " + filePath);
            isOes = false;
            try {
                isOes = TransportPackageUtils.isOesFile(filePath);
            } catch (CheckOesFileStructureException e) {
                // файл не считается ОЭС
            }
            if (isOes) {
                // A report file flagged as an attorney goes to errFiles and to mainOesFiles;
                // errFiles is checked first, so packing stops before mainOesFiles is used.
                if (i < attorneys.size() && attorneys.get(i)) errFiles.add(filePath);
                mainOesFiles.add(filePath);
            } else {
                if (i < attorneys.size() && attorneys.get(i)) attorneyFiles.add(filePath);
                else otherFiles.add(filePath);
            }
        }

        // файл ОЭС отмечен как доверенность
        if (!errFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как данные файлы одновременно являются как основными файлами ОЭС так и файлами доверенностей ");
            errFiles.forEach(path -> {
                err.append(path.getFileName().toString()).append(", ");
            });
            // Cuts the trailing ", " left after the last file name.
            err.setLength(err.length() - 2);
            return endDiskPacking(operId, paths, new Result(1, err.toString()));
        }

        if (mainOesFiles.isEmpty())
            return endDiskPacking(operId, paths, new Result(1, "Процесс упаковки остановлен, так как ОЭС не найден. (Нет ни одного файла XML c подходящей структурой)"));

        // A single report file forces single-form even when option 1 was requested, so option 1 is
        // only kept with two or more report files.
        if (mainOesFiles.size() == 1) {
            log.info("упаковка ТАЛК: автоматическое переключение на режим синглформ - присутствует только 1 файл отчета");
            packageOptionId = 2;    // синлглформ если 1 файл отчета
        }

        StringBuilder errorMsgs2 = new StringBuilder();
        if (packageOptionId == 1) {
            // пакуем в мультиформ - все отчеты в одном пакете
            if (mainOesFiles.size() > 1 && !otherFiles.isEmpty()) {
                // предусловие: можно ли вообще паковать мультиформ в одном пакете?
                log.error("Если к файлу отчёта (ОЭС) приложены сопроводительные файлы, то в заархивированном пакете отчётности может быть только один файл отчёта.");
                return endDiskPacking(operId, paths, new Result(1, "Процесс упаковки остановлен: если к файлу отчёта (ОЭС) приложены сопроводительные файлы, то в заархивированном пакете отчётности может быть только один файл отчёта. Переключитесь на режим упаковки в отдельные файлы."));
            }

            OesInfo oesInfo;
            List<Oes> oesList = new ArrayList<>();
            // Only the first Oes gets the attorney files; reassigning attorneyFiles to a new list
            // leaves every later Oes with an empty list.
            for (Path oesFile : mainOesFiles) {
                Oes oes = new Oes();
                oes.setOesFilePath(oesFile);
                // кладем доверенности в только 1 первый оес
                oes.setAttorneyFiles(attorneyFiles);
                attorneyFiles = new ArrayList<>();
                oes.setOtherFiles(new ArrayList<>());
                oesList.add(oes);
                try {
                    // Чтение заголовка отчета в файле
                    oesInfo = TransportPackageUtils.readOesInfo(oesFile);
                    oes.setOesInfo(oesInfo);
                } catch (CantReadOesFileException e) {
                    throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
                }
            }
            try {
                // Disk packages use no route and source id 2, and the returned package id is not
                // used. Missing-file and report-value errors become result text, while other
                // exceptions leave this method.
                processingListOesFromDiskMultiform(operId, oesList, signers, signOptionId, null, 2, isUiShell);
            } catch (CreateTaLkNoFileException | OesFileException e) {
                errorMsgs2.append(e.getMessage());
            }
        } else if (packageOptionId == 2) {
            // пакуем в синглфом - каждый свой пакет
            OesInfo oesInfo;
            String pc_route;

            // Unfinished sign or encryption is remembered instead of thrown, so the remaining
            // report files are still packed; if several fail this way, the last exception is the
            // one rethrown after the loop.
            CreateTaLkNoSignOrEcryptException createTaLkNoSignOrEcryptException = null;
            for (Path oesFile : mainOesFiles) {
                try {
                    // Чтение заголовка отчета в файле
                    oesInfo = TransportPackageUtils.readOesInfo(oesFile);
                    pc_route = null;
                    // Определение pc_route по ОКУД
                    // если ОКУД = 0409310, то pc_route -- 'Zadacha_113'
                    // иначе pc_route = null
                    if (oesInfo.getOkud() != null && oesInfo.getOkud().equals("0409310")) {
                        pc_route = "Zadacha_113";
                    }

                    Oes oes = new Oes();
                    oes.setOesInfo(oesInfo);
                    oes.setOesFilePath(oesFile);
                    oes.setAttorneyFiles(attorneyFiles);
                    oes.setOtherFiles(otherFiles);

                    processingOneOesFromDisk(operId, oes, signers, signOptionId, pc_route, 2, isUiShell);
                } catch (CreateTaLkException e) {
                    log.error("", e);
                    errorMsgs2.append("Результат обработки файла ").append(oesFile.getFileName()).append(": ").append(e.getMessage()).append("; ");
                } catch (CreateTaLkNoFileException | CantReadOesFileException | OesFileException e) {
                    errorMsgs2.append(e.getMessage());
                } catch (CreateTaLkNoEncryptException | CreateTaLkNoSignException e) {
                    createTaLkNoSignOrEcryptException = e;
                }
            }
            if (createTaLkNoSignOrEcryptException != null) {
                // Thrown before the cleanup below; the public caller deletes the temp files in its
                // handler.
                throw createTaLkNoSignOrEcryptException;
            }

            log.info("Конец: Создание ТА ЛК");

        } else {
            // Reached only for option values other than 1 and 2, since a single report file
            // already switched to 2.
            errorMsgs2.append("Недопустимый вариант упаковки.");
        }

        // Удаление временных каталогов с исходными файлами
        try {
            // Removes the parent temp directory of each path after packing, whether or not errors
            // were collected. Paths sharing a directory are skipped after the first by the exists
            // check.
            for (Path path : paths) {
                if(path.toFile().getParentFile().exists()) {
                    FileUtils.cleanDirectory(path.toFile().getParentFile());
                    FileUtils.deleteDirectory(path.toFile().getParentFile());
                }
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }

        // Result codes: 0 success, 1 error, 2 signing option not chosen; the action is closed here
        // in every case.
        if (errorMsgs2.length() == 0) {
            // The success path closes the action directly, because the temp directories were
            // already removed above.
            loggerAPIService.endAction(operId, "ТА ЛК успешно сформирован(ы).", ActionStates.EXECUTED.Id());
            return new Result(0, "ТА ЛК успешно сформирован(ы).");
        } else
            return endDiskPacking(operId, paths, new Result(1, errorMsgs2.toString()));


    }





    // удаление временных файлов и закрытие действия с результатом упаковки
    private Result endDiskPacking(long operId, List<Path> paths, Result result) {
        // deleteTmpFiles logs instead of throwing, so the action is closed even when deletion
        // fails.
        deleteTmpFiles(paths);
        loggerAPIService.endAction(operId, result);
        return result;
    }

    /**
     * Обработка списка отчетов из Интерфейса Мультиформ. Отчет может содержать
     * несколько сопроводительных файлов. Отчеты могут содержать сопроводительный файл
     * «Доверенности», который также может испоьзоваться к еще ряду отчетов Мультиформ.
     * @param oesList - список отчетов из Интерфейса ЕС ОЭС Мультиформ
     * @param allSigners  - список кодов всех подписантов
     * @param signOptionId - выбранные операции подписания (sign_options.id)
     */
    public int processingListOesFromDiskMultiform(long operId, List<Oes> oesList,
                                                  Integer[] allSigners,
                                                  Long signOptionId, String pc_route, int srcId,
                                                  boolean isUiShell)
            throws CreateTaLkException,
            CreateTaLkNoFileException,
            OesFileException,
            CreateTaLkNoSignException,
            CreateTaLkNoEncryptException {

        //формируем путь хранения для ТА ЛК
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss_SSS");
        // Creates one storage directory TA_LK/MULTIFORM/<timestamp> and validates and copies each
        // Oes in list order. It then writes list.xml, zips, moves the zip into storage, inserts
        // the rows, grants access, records the signers and signs. The Oes list must be non-empty
        // and each Oes must already carry its OesInfo.
        LocalDateTime createTime = LocalDateTime.now();
        // The name has millisecond resolution, e.g. "ddMMyyyy_HHmmss_SSS" gives 19 characters, so
        // runs started in the same second get separate directories.
        String createTimeStr = createTime.format(dtf);
        //относительный путь, по которому хранится ТА ЛК
        Path tkDirRelatedPath = Path.of("TA_LK", "MULTIFORM", createTimeStr);
        //полный путь, по которому хранится ТА ЛК
        Path tkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(),
                tkDirRelatedPath.toString());
        //полный путь, по которому хранятся файлы отчетов
        Path incomingFilesDirFullPath = Path.of(tkDirFullPath.toString(), "incoming_files");

        try {
            // The directory is created before any Oes is validated, so a later failure leaves it
            // and any files already copied in place.
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }

        //множество путей ко всем найденным файлам отчетов
        List<Path> copyOesAllFilesPath = new ArrayList<>();
        //множество путей ко всем найденным приложениям отчетов
        List<Path> foundAllAttaches = new ArrayList<>();
        //множество путей ко всем найденным файлам доверенностей
        List<Path> attorneyAllFiles = new ArrayList<>();

        if(oesList == null || oesList.isEmpty()) {
            throw new CreateTaLkException("Не заданы файлы отчетов.");
        }

        //processing by interface MULTIFORM
        for(Oes oes : oesList) {
            //путь к файлу oes. Единственный для данного элемента
            Path oesFile = oes.getOesFilePath();
            //множество путей к прочим файлам
            List<Path> otherFiles = oes.getOtherFiles();
            //множество путей к файлам доверенностей данного отчета
            List<Path> attorneyFiles = oes.getAttorneyFiles();
            //OesInfo
            OesInfo oesInfo = oes.getOesInfo();
            // OesInfo is read from the Oes and not from the file; both callers read it before
            // calling.
            log.info(oesInfo.toString());
            //прочие файлы; найденные приложения и доверенности из него исключаются
            List<Path> allOtherFiles = new ArrayList<>(otherFiles);

            //найденные для данного oes приложения
            List<Path> foundAttaches = new ArrayList<>();
            //информация о ненайденных приложениях, она используется в ошибках
            List<OesAttachment> missedAttaches = new ArrayList<>();
            //Поиск приложений отчета
            for(OesAttachment attachment : oesInfo.getAttachments()) {
                // searchAttachFile compares names ignoring case and returns the last match.
                // Files.exists also rejects a path that is gone from disk.
                Path foundAttachFilePath = searchAttachFile(attachment.getFileName(), otherFiles);
                if(foundAttachFilePath != null && Files.exists(foundAttachFilePath)) {
                    // allOtherFiles ends up holding only files that are neither declared
                    // attachments nor attorney files of this Oes.
                    allOtherFiles.remove(foundAttachFilePath);
                    foundAttaches.add(foundAttachFilePath);
                } else {
                    log.info("Не существует сопроводительный файл " + attachment.getFileName());
                    missedAttaches.add(attachment);
                }
            }
            // All missing names are reported together, e.g. "a.pdf, b.pdf" followed by the report
            // file name, as CreateTaLkNoFileException, which callers collect as result text.
            if(!missedAttaches.isEmpty()) {
                StringBuffer err = new StringBuffer(
                        "Процесс упаковки остановлен, так как отсутствуют ");
                missedAttaches.forEach(missed -> {
                    err.append(missed.getFileName());
                    err.append(", ");
                });
                err.setLength(err.length() - 2);
                err.append(" для ").append(oesFile.getFileName());
                throw new CreateTaLkNoFileException(err.toString());
            }

            // фиксация файлов доверенностей являющихся так же и сопроводительными
            List<Path> bothFiles = new ArrayList<>();
            // Attorney files are removed from the extras before the extras check; any attorney
            // file that also matched a declared attachment is rejected by the next check.
            for(Path attorneyFile : attorneyFiles) {
                allOtherFiles.remove(attorneyFile);

                if(foundAttaches.contains(attorneyFile))
                    bothFiles.add(attorneyFile);
            }

            if(!allOtherFiles.isEmpty()) {
                StringBuffer err = new StringBuffer(
                        "Процесс упаковки остановлен, так как присутствуют лишние файлы ");
                allOtherFiles
                        .forEach(file -> err.append(file.getFileName().toString()).append(", "));
                err.setLength(err.length() - 2);
                throw new CreateTaLkException(err.toString());
            }

            if(!bothFiles.isEmpty()) {
                StringBuffer err = new StringBuffer(
                        "Процесс упаковки остановлен, так как данные файлы одновременно являются как сопроводительными файлами" +
                                " так и файлами доверенностей ");
                bothFiles
                        .forEach(file -> err.append(file.getFileName().toString()).append(", "));
                err.setLength(err.length() - 2);
                throw new CreateTaLkException(err.toString());
            }

            //копируем файл отчета
            Path copyOesFilePath = Path.of(incomingFilesDirFullPath.toString(), oesInfo.getFileName());
            try {
                Files.copy(oesFile, copyOesFilePath);
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании файла отчета " + oesFile, e);
            }
            log.info("Файл отчета: {}", copyOesFilePath.getFileName().toString());

            copyOesAllFilesPath.add(copyOesFilePath);

            //копируем найденные приложения
            for(Path attachment : foundAttaches) {
                // Attachments keep their own names in incoming_files; the same collision rule
                // applies across all Oes of the package.
                try {
                    Files.copy(attachment,
                            Path.of(incomingFilesDirFullPath.toString(),
                                    attachment.getFileName().toString()));
                } catch (IOException e) {
                    throw new CreateTaLkException("Ошибка при копировании сопроводительных файлов.",
                            e);
                }
            }
            log.info("Сопроводительные файлы: ");
            foundAttaches.forEach(found -> log.info(found.getFileName().toString()));

            foundAllAttaches.addAll(foundAttaches);

            //копируем найденные файлы доверенностей
            for(Path attorney : attorneyFiles) {
                try {
                    Files.copy(attorney,
                            Path.of(incomingFilesDirFullPath.toString(),
                                    attorney.getFileName().toString()));
                } catch (IOException e) {
                    throw new CreateTaLkException("Ошибка при копировании файлов доверенностей.",
                            e);
                }
            }
            log.info("Файлы доверенностей: ");
            attorneyFiles.forEach(attorneyFile -> log.info(attorneyFile.getFileName().toString()));

            attorneyAllFiles.addAll(attorneyFiles);
        }


        //формируем файл list.xml
        log.info("Создание файла описи list.xml");
        //создаем для него имя и поместим в папку tmp
        String tmpDir = System.getProperty("java.io.tmpdir");
        // list.xml is written under a random name in the system temp directory so parallel runs do
        // not clash; inside the archive it is stored as list.xml and the temp copy is deleted
        // right after zipping.
        Path listXmlPath = Path.of(tmpDir, UUID.randomUUID() + "_list.xml");
        createListXmlMultiform(oesList, listXmlPath);

        //формируем внутренний архив ТА ЛК
        Path innerArchiveTmp = createInnerArchive(oesList.get(0).getOesInfo(),
                copyOesAllFilesPath,
                foundAllAttaches,
                listXmlPath,
                attorneyAllFiles);
        FileUtils.deleteQuietly(listXmlPath.toFile());

        //перемещаем внутренний архив в директорию TA_LK
        Path innerArchive = Path.of(tkDirFullPath.toString(), innerArchiveTmp.getFileName().toString());
        try {
            // REPLACE_EXISTING lets a rerun overwrite an archive of the same name in this package
            // directory.
            Files.move(innerArchiveTmp, innerArchive, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла ТА ЛК " + innerArchiveTmp.getFileName(), e);
        }

        //код запускаемого плагина и его версия
        Plugin plugin = pluginsRegister.findById(OKO_PLUGIN_ID);
        String pluginVersion;
        // An unregistered plugin leaves a single space as the version, so the column is not left
        // empty.
        if(plugin != null) {
            pluginVersion = plugin.getVersion();
        } else {
            pluginVersion = " ";
        }

        //добавляем информацию о пакете в таблицы tpkg_out и tpkg_out_files
        log.info("добавление информации в таблицы TPKG_OUT и TPKG_OUT_FILES");
        // One package row is written, with option id 1 here against 2 in processingOneOesFromDisk
        // and initial state 5, plus one file row for every Oes and every declared attachment. An
        // organisation code that is too long deletes the package row and throws OesFileException.
        Integer tpkgOutId = insertDataToTpkgOut(
                OKO_PLUGIN_ID,
                pluginVersion,
                oesList,
                tkDirRelatedPath.toString(),
                innerArchiveTmp.getFileName().toString(),
                createTime,
                1,
                srcId,
                5,
                pc_route,
                signOptionId,
                isUiShell
        );

        //добавляем доступ к пакету
        try {
            // A failure here is rethrown as CreateTaLkException, but the package row and its file
            // rows already exist.
            transportPackageOutService.addUsersAccessToTpkgOut(tpkgOutId);
            massMailNotificationService.notifyTpkgOutFile(tpkgOutId);
        } catch(TpkgOutException e) {
            log.error("Error while add new acess to tpkg_out:", e);
            throw new CreateTaLkException("Ошибка добавление доступа пользователям.", e);
        }

        talkSignService.saveInfoAboutAllRequiredSigners(allSigners, tpkgOutId);
        // The package is loaded after the signers are saved; the state check below reads the
        // package sign returns.
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);

        tpkgOut = talkSignService.sign(operId, tpkgOut);

        // Encryption runs only for NEED_ENCRYPT; other states, such as awaiting more signatures,
        // are just announced.
        if(Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            log.info("Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется шифрование.");
            try {
                Path matrixFilePath = packArchAndSignsToMatrix(tpkgOut);
                encryptTALK(tpkgOut, matrixFilePath);
                moveMatrixToStore(operId, tpkgOut, matrixFilePath);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                // The package stays in the database and storage; callers report this as code 3 and
                // the user finishes it from the outgoing list.
                throw new CreateTaLkNoEncryptException(
                        "ТА ЛК сформирован не до конца. Для отправки отчета в ЛК необходимо завершить формирование ТАЛК в форме Исходящие и отправить его в соответствие с документацией. "
                                + e.getMessage(), e);
            } finally {
                //уведомление и рассылка
                if (!Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.FORMED.getId())) {
                    // encryptTALK notifies after setting FORMED, so the finally block notifies
                    // only when that did not happen, giving one notification in each outcome.
                    massMailNotificationService.notifyTpkgOut(tpkgOut, null);
                }
            }
        } else {
            //уведомление и рассылка
            massMailNotificationService.notifyTpkgOut(tpkgOut, null);
        }

        return tpkgOutId;
    }


    /***
     * Формирование ТА ЛК из одного файла ОЭС, его сопроводительных файлов и файлов доверенностей
     *
     * @param oes файл ОЭС с сопроводительными файлами и файлами доверенностей
     * @param allSigners идентификаторы подписантов
     * @return идентификатор записи в таблице TPKG_OUT
     * @throws CreateTaLkException
     * @throws CreateTaLkNoFileException
     * @throws OesFileException
     * @throws CreateTaLkNoSignException
     * @throws CreateTaLkNoEncryptException
     */
    public int processingOneOesFromDisk(long operId, Oes oes, Integer[] allSigners,
                                        Long signOptionId, String pc_route, int srcId, boolean isUiShell)
            throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignException, CreateTaLkNoEncryptException {

        // Packs one report file with its accompanying and attorney files into its own package
        // under TA_LK/<OKUD or form code>/<report date ddMMyyyy>_<creation timestamp>. It returns
        // the new package id after signing, and after encryption when the sign step leaves
        // NEED_ENCRYPT.
        Path oesFile = oes.getOesFilePath();
        List<Path> attorneyFiles = oes.getAttorneyFiles();
        List<Path> otherFiles = oes.getOtherFiles();

        OesInfo oesInfo;

        // The header is read from the file only when the caller did not supply it; the read result
        // is stored on the Oes for later use.
        if (oes.getOesInfo() == null) {
            try {
                oesInfo = TransportPackageUtils.readOesInfo(oesFile);
                oes.setOesInfo(oesInfo);
            } catch (CantReadOesFileException e) {
                throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
            }
        } else {
            oesInfo = oes.getOesInfo();
        }
        log.info(oesInfo.toString());

        DateTimeFormatter df = DateTimeFormatter.ofPattern("ddMMyyyy");
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss_SSS");
        String dateReportStr = oesInfo.getReportDate().format(df);

        LocalDateTime createTime = LocalDateTime.now();
        String createTimeStr = createTime.format(dtf);

        Path tkDirRelatedPath;

        // An empty or missing OKUD falls back to the form code for the directory name.
        if ((oesInfo.getOkud() != null) && oesInfo.getOkud().length() > 0) {
            tkDirRelatedPath = Path.of("TA_LK", oesInfo.getOkud(), dateReportStr + "_" + createTimeStr);
        } else {
            tkDirRelatedPath = Path.of("TA_LK", oesInfo.getKodForm(), dateReportStr + "_" + createTimeStr);
        }
        Path tkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tkDirRelatedPath.toString());
        Path incomingFilesDirFullPath = Path.of(tkDirFullPath.toString(), "incoming_files");

        // Создать директорию сохранения файлов
        try {
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }

        // Копирование файла oes
        Path copyOesFilePath = Path.of(incomingFilesDirFullPath.toString(), oesInfo.getFileName());
        try {
            // The report is copied before its attachments are checked, so a later check failure
            // leaves this copy in incoming_files.
            Files.copy(oesFile, copyOesFilePath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла отчета " + oesFile, e);
        }

        // Файлы, не обнаруженные как вложения
        List<Path> allOtherFiles = new ArrayList<>(otherFiles);
        // Сопроводительные файлы из списка времменных файлов всех полученных файлов
        List<Path> foundAttaches = new ArrayList<>();
        // Список отсутствующих вложений
        List<OesAttachment> missedAttaches = new ArrayList<>();

        // Проверка наличия всех файлов вложений
        for (OesAttachment attachment : oesInfo.getAttachments()) {
            // Matching is by file name ignoring case, against the other files only; attorney files
            // are not searched.
            Path foundAttachFilePath = this.searchAttachFile(attachment.getFileName(), otherFiles);
            if (foundAttachFilePath != null && Files.exists(foundAttachFilePath)) {
                // Если обнаружилось, что сопроводительный файл имеется в OesFileInfo, то удалить его
                // из списка не зарегистрированных файлов
                allOtherFiles.remove(foundAttachFilePath);
                // добавить в список найденных вложений
                foundAttaches.add(foundAttachFilePath);
            } else {
                log.info("Не существует сопроводительный файл " + attachment.getFileName());
                missedAttaches.add(attachment);
            }
        }
        // Missing attachments raise CreateTaLkNoFileException, which the disk path adds to its
        // error text instead of stopping other report files.
        if (!missedAttaches.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как отсутствуют ");
            missedAttaches.forEach(path -> err.append(path.getFileName() + ", "));
            err.setLength(err.length() - 2);
            err.append(" для " + oesFile.getFileName());
            throw new CreateTaLkNoFileException(err.toString());
        }
        // Список файлов, являющихся одновременно вложениями и файлами доверенностей
        List<Path> bothFiles = new ArrayList<>();
        // Удаление файлов доверенностей из списка не распознанных oesFileInfo файлов
        for (Path attorneyFile : attorneyFiles) {
            allOtherFiles.remove(attorneyFile);
            if (foundAttaches.contains(attorneyFile)) {
                bothFiles.add(attorneyFile);
            }
        }
        // Если в списке остался ненулевое количество элементов, то выдать исключение
        if (!allOtherFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как присутствуют " +
                    "лишние файлы ");
            allOtherFiles.forEach(path -> err.append(path.getFileName().toString() + ", "));
            err.setLength(err.length() - 2);
            throw new CreateTaLkException(err.toString());
        }

        if (!bothFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как данные файлы " +
                    "одновременно являются как сопроводительными файлами так и файлами доверенностей ");
            bothFiles.forEach(path -> err.append(path.getFileName().toString() + ", "));
            err.setLength(err.length() - 2);
            throw new CreateTaLkException(err.toString());
        }
        // Копирование сопроводительных файлов
        for (Path attachment : foundAttaches) {
            try {
                Files.copy(attachment, Path.of(incomingFilesDirFullPath.toString(), attachment.getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании сопроводительных файлов.", e);
            }
        }
        log.info("Сопроводительные файлы: ");
        foundAttaches.forEach(s -> log.info(s.getFileName().toString()));

        // Копирование файлов доверенности
        for (Path attorney : attorneyFiles) {
            try {
                Files.copy(attorney, Path.of(incomingFilesDirFullPath.toString(), attorney.getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании файлов доверенностей.", e);
            }
        }
        log.info("Файлы доверенностей: ");
        attorneyFiles.forEach(s -> log.info(s.getFileName().toString()));

        log.info("Создание файла описи list.xml");
        String tmpDir = System.getProperty("java.io.tmpdir");
        Path listXmlPath = Path.of(tmpDir, UUID.randomUUID() + "_list.xml");
        // The single-report list.xml is built by PrepareTalkUtils; the multiform variant is
        // createListXmlMultiform in this class.
        PrepareTalkUtils.createListXml(oesInfo, attorneyFiles, listXmlPath);
        // The single-path overload wraps the report in a one-element list, so the archive is named
        // after the report's form code.
        Path innerArchiveTmp = createInnerArchive(oesInfo, copyOesFilePath, foundAttaches, listXmlPath, attorneyFiles);
        FileUtils.deleteQuietly(listXmlPath.toFile());
        Path innerArchive = Path.of(tkDirFullPath.toString(), innerArchiveTmp.getFileName().toString());
        // Перенос итогового вложенного файла в каталог ТА ЛК
        try {
            Files.move(innerArchiveTmp, innerArchive, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла ТА ЛК " + innerArchiveTmp.getFileName(), e);
        }

        // Добавить информацию о версиях плагинов и исходных параметрах в таблицы TPKG_OUT, TPKG_OUT_FILES
        Plugin plugin = pluginsRegister.findById(OKO_PLUGIN_ID);
        String pluginVersion;
        if (plugin != null) {
            pluginVersion = plugin.getVersion();
        } else {
            pluginVersion = " ";
        }
        log.info("добавление информации в таблицы TPKG_OUT и TPKG_OUT_FILES");
        // Unlike the multiform path, the name is taken from the moved archive; both names are the
        // same because Files.move keeps it.
        Integer tpkgOutId = insertDataToTpkgOut(
                OKO_PLUGIN_ID, pluginVersion, oes,
                tkDirRelatedPath.toString(),
                innerArchive.getFileName().toString(),
                createTime, 2, srcId, 5, pc_route, signOptionId, isUiShell);

        // Все, кому отправляется ТА ЛК, должны получить к нему доступ
        try {
            transportPackageOutService.addUsersAccessToTpkgOut(tpkgOutId);
            massMailNotificationService.notifyTpkgOutFile(tpkgOutId);
        } catch (TpkgOutException e) {
            log.error("Error while add new acess to tpkg_out:", e);
            throw new CreateTaLkException("Ошибка добавление доступа пользователям.", e);
        }
        // Uses this class's own signer writer; the multiform path delegates the same step to the
        // sign service.
        saveInfoAboutAllRequiredSigners(allSigners, tpkgOutId);
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);
        // Here the package is announced before signing, with the state it was inserted with; a
        // later encryption success announces it again from encryptTALK.
        massMailNotificationService.notifyTpkgOut(tpkgOut, null);
        tpkgOut = talkSignService.sign(operId, tpkgOut);

        // The state is read from the package sign returns. Encryption runs only when that state
        // is NEED_ENCRYPT.
        if(Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            log.info("Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется шифрование.");
            try {
                Path matrixFilePath = packArchAndSignsToMatrix(tpkgOut);
                encryptTALK(tpkgOut, matrixFilePath);
                moveMatrixToStore(operId, tpkgOut, matrixFilePath);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                throw new CreateTaLkNoEncryptException("ТА ЛК сформирован не до конца. Для отправки отчета в ЛК необходимо завершить формирование ТАЛК в форме Исходящие и отправить его в соответствии с документацией. "
                        + e.getMessage(), e);
            }
        }
        return tpkgOutId;
    }

    /**
     * No name is passed, so the archive gets a random UUID name.
     */
    private Path createInnerArchive(List<Path> oesFiles,
                                    List<Path> attachments,
                                    Path listXml,
                                    List<Path> attorneyFiles) throws CreateTaLkException {
        return createInnerArchive(
                oesFiles,
                attachments,
                listXml,
                attorneyFiles,
                null);
    }


    private Path createInnerArchive(List<Path> oesFiles,
                                    List<Path> attachments,
                                    Path listXml,
                                    List<Path> attorneyFiles,
                                    String fileNameIn) throws CreateTaLkException {
        // Writes list.xml first, then report files, attachments and attorney files, each under its
        // bare file name. Two inputs with the same name make ZipOutputStream reject the duplicate
        // entry, and that IOException becomes CreateTaLkException.
        log.info("Сборка внутреннего архива ТА ЛК без подписей. Начало.");
        try {
            // A null or empty requested name falls back to a random UUID with the .zip extension.
            String fileName = UUID.randomUUID()+".zip";
            if (fileNameIn!=null&&!fileNameIn.isEmpty()){
                fileName = fileNameIn;
            }
            // Built in the system temp directory; callers move it into the package's storage
            // directory.
            Path innerZipFile = Path.of(System.getProperty("java.io.tmpdir"),fileName);
            try (ZipOutputStream innerZOS = new ZipOutputStream(new FileOutputStream(innerZipFile.toFile()))) {
                addFileToZip(innerZOS, listXml.toString(),"list.xml",false);
                for (Path oesFile : oesFiles) {
                    addFileToZip(innerZOS, oesFile.toString(),oesFile.getFileName().toString(),false);
                }
                for (Path attachment : attachments) {
                    addFileToZip(innerZOS, attachment.toString(),attachment.getFileName().toString(),false);
                }
                for (Path attorneyFile : attorneyFiles) {
                    addFileToZip(innerZOS, attorneyFile.toString(),attorneyFile.getFileName().toString(),false);
                }
            }
            log.info("Сборка внутреннего архива ТА ЛК без подписей. Конец.");
            return innerZipFile;
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при сборке ТА ЛК без подписей",e);
        }
    }

    /**
     * Сформировать имя файла архива ТА по форме в правилах
     * @param tkFormCode - код формы отчетности
     * @param kodOrg - код организации
     * @param tkDateTime - дата-время ТК
     * @return - сформированное имя файла
     */
    private String createTAFileName(String tkFormCode, String kodOrg, LocalDateTime tkDateTime){
        // Builds TA_<form>_KO-<code>_<yyyy-MM-dd'T'HH-mm-ss>, splitting a code such as "123/4"
        // into "123-4". The name is transliterated to Latin and then gets ".zip". The time has
        // second resolution.
        String tkDateTimeString = tkDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss"));
        String s;
        if (kodOrg.contains("/")) {
            String regn = kodOrg.substring(0, kodOrg.indexOf('/'));
            String filn = kodOrg.substring(kodOrg.indexOf('/') + 1);
            s = String.format("TA_%s_KO-%s-%s_%s", tkFormCode, regn, filn, tkDateTimeString);
        } else {
            s = String.format("TA_%s_KO-%s_%s", tkFormCode, kodOrg, tkDateTimeString);
        }
        s = MyFileUtils.translitRusToEng(s);
        s = s+".zip";
        return s;
    }

    /**
     * Wraps a single report path into a list for the dispatching overload below.
     */
    private Path createInnerArchive(OesInfo oesInfo,
                                    Path oesFile,
                                    List<Path> attachments,
                                    Path listXml,
                                    List<Path> attorneyFiles) throws CreateTaLkException {

        List<Path> oesFiles = new ArrayList<>();
        oesFiles.add(oesFile);
        return createInnerArchive(oesInfo, oesFiles, attachments, listXml, attorneyFiles);

    }

    private Path createInnerArchive(OesInfo oesInfo,
                                    List<Path> oesFiles,
                                    List<Path> attachments,
                                    Path listXml,
                                    List<Path> attorneyFiles) throws CreateTaLkException {
        // Without a header the archive gets a UUID name. A null file list throws, several files
        // use MULTIFORM as the form part, and one file uses its form code. The name time is read
        // here, separately from the package creation time.
        if (oesInfo==null){
            return createInnerArchive(oesFiles, attachments, listXml,attorneyFiles);
        } else {
            if (oesFiles==null) {
                throw new CreateTaLkException("Не заданы файлы отчетов");
            }
            if (oesFiles.size()>1){
                String kodOrg = oesInfo.getKodOrg();
                String taFileName = createTAFileName("MULTIFORM", kodOrg,LocalDateTime.now());
                return createInnerArchive(oesFiles, attachments, listXml,attorneyFiles,taFileName);
            } else {
                String kodOrg = oesInfo.getKodOrg();
                String taFileName = createTAFileName(oesInfo.getKodForm(), kodOrg,LocalDateTime.now());
                return createInnerArchive(oesFiles, attachments, listXml,attorneyFiles,taFileName);
            }
        }

    }

    /**
     * Упаковка ТА ЛК и его подписей в один zip (матрешку)
     * @param tpkgOut - запись ТАЛК в базе
     * @return - полный путь к матрешке
     */
    @Override
    public Path packArchAndSignsToMatrix(TpkgOut tpkgOut) throws CreateTaLkException {
        log.info("start pack matrix");
        if (tpkgOut == null)
            throw new CreateTaLkException("Упаковка ТА ЛК не выполненно: ТАЛК не задан");
        // Only a package in NEED_ENCRYPT state may be zipped for encryption; any other state is
        // named in the error, with the raw id when TpkgOutStateEnum does not know it.
        if (!tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            TpkgOutStateEnum tpkgOutStateEnum = TpkgOutStateEnum.getById(tpkgOut.getStateId());
            String stateName = tpkgOutStateEnum == null
                    ? "статус не определен - " + tpkgOut.getStateId()
                    : tpkgOutStateEnum.getName();
            throw new CreateTaLkException("Статус ТАЛК не предполагает его архивирования для последующего шифрования:" + stateName);
        }
        try {
            // The inner archive is located as storage root plus dirName plus fileName; the matrix
            // is built from the whole directory around it.
            Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
            Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName());
            Path matrixFilePath = packArchAndSignsToMatrixZip(innerZipFile, tpkgOut);
            log.info("finish pack matrix");
            return matrixFilePath;
        } catch (IOException e) {
            log.error("error pack matrix",e);
            throw new CreateTaLkException("Упаковка ТА ЛК в архив для шифрования (матрешку) не выполненно. " + e.getMessage(), e);
        }
    }

    @Override
    public void moveMatrixToStore(long operId, TpkgOut tpkgOut, Path matrixFilePath){
        // Moves the matrix from its matrix subdirectory into the package directory, then removes
        // that subdirectory. A failed move is only logged as a warning and processing goes on. It
        // must run after the matrix is encrypted, because encryption reads the matrix where
        // packArchAndSignsToMatrixZip left it.
        Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
        Path matrixInStore = Path.of(taLkDirFullPath.toString(), matrixFilePath.getFileName().toString());
        try {
            Files.move(matrixFilePath,matrixInStore, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("error move matrix file to store: {}",e.getMessage());
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Перенос незашифрованного файла ТАЛК в директорию хранения: " + e.getMessage(), EventStates.WARNING.Id());
        }
        MyFileUtils.deleteDirWithFilesSupressErrors(matrixFilePath.getParent().toFile());
        log.debug("moved matrix to store: {}",matrixInStore);
        try {
            // Signature, xml and hash files are deleted from the package directory after the
            // matrix has absorbed them; the inner archive, the matrix and the encrypted file
            // remain.
            MyFileUtils.deleteFlatByExt(taLkDirFullPath.toFile(), ".sig");
            MyFileUtils.deleteFlatByExt(taLkDirFullPath.toFile(), ".xml");
            MyFileUtils.deleteFlatByExt(taLkDirFullPath.toFile(), ".hsh");
            log.debug("deleted .sig, .xml, .hsh in store");
        } catch (IOException e) {
            log.error("erorr delete sig, xml, .hsh in store: "+e.getMessage());
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Ошибка удаления файлов подписей, МЧД и их подписей: " + e.getMessage(), EventStates.WARNING.Id());
        }
    }

    @Override
    public void setStatus(TpkgOut tpkgOut, TpkgOutStateEnum tpkgOutStateEnum){
        // The new state is persisted before the notification is sent, so the notification carries
        // the updated package.
        tpkgOut.setStateId(tpkgOutStateEnum.getId());
        tpkgOutRepo.update(tpkgOut);
        log.info("changed state TALK {} to {}",tpkgOut.getGuidTpkg(), tpkgOutStateEnum.name());
        massMailNotificationService.notifyTpkgOut(tpkgOut, null);
    }

    /**
     * Упаковывается подписанный агрегирующий архив и его подписи в один zip
     * @param signedTALK - подписанный ТАЛК
     * @param tpkgOut - Tpkg_out соответствующего ТАЛК
     * @return путь к созданному zip
     */
    @Override
    public Path packArchAndSignsToMatrixZip(Path signedTALK, TpkgOut tpkgOut) throws IOException, CreateTaLkException {

        // Conveyor packages get their matrix named without the "arch_" prefix; other packages use
        // their stored file name.
        return packArchAndSignsToMatrixZip(signedTALK, getFileNameForConveyor(tpkgOut));

    }

    public Path packArchAndSignsToMatrixZip(Path signedTALK, String newFileName) throws IOException, CreateTaLkException {
        // Unlike the other checks, a missing archive raises an unchecked IllegalArgumentException.
        if (signedTALK==null){
            throw new IllegalArgumentException("Не задан архив с отчетом (подписи рядом)");
        }
        Path dirTALK = signedTALK.getParent();

        //имя файла архива
        String fileName;
        // A blank requested name falls back to the signed archive's own file name.
        if (StringUtils.hasText(newFileName)) {
            fileName = newFileName;
        } else {
            fileName = signedTALK.getFileName().toString();
        }

        // Creates a matrix subdirectory next to the archive and replaces any earlier matrix of the
        // same name. It collects every plain .zip, .xml and .sig file from the archive's
        // directory, matched ignoring case. Example: X.zip, X.zip.sig, a.xml and h.hsh give a
        // matrix with the first three.
        if (dirTALK!=null&&dirTALK.toFile().exists()) {
            Path matrixZipDir = Path.of(dirTALK.toAbsolutePath().toString(), "matrix");
            Files.createDirectories(matrixZipDir);
            Path newZip;
            newZip = Path.of(matrixZipDir.toString(), fileName);
            Files.deleteIfExists(newZip);
            try (ZipOutputStream newZOS = new ZipOutputStream(new FileOutputStream(newZip.toFile()))) {
                File[] listFiles = dirTALK.toFile().listFiles(
                        (dir, name) -> name.toLowerCase().endsWith(".zip")
                                || name.toLowerCase().endsWith(".xml")
                                || name.toLowerCase().endsWith(".sig")
                );
                // listFiles returns null when the directory cannot be listed, which is reported as
                // missing files.
                if (listFiles==null){
                    throw new CreateTaLkException("Отсутствуют файлы в директории хранения ТАЛК: "+dirTALK);
                }
                for (File file : listFiles) {
                    if (!file.isDirectory()) {
                        // Source files are kept here; moveMatrixToStore deletes the signature and
                        // xml files once the matrix is encrypted.
                        addFileToZip(newZOS, file, false);
                    }
                }
            }
            return newZip;
        } else
            throw new CreateTaLkException("Отсутствует или недоступна директория хранения ТАЛК: "+dirTALK);

    }

    /**
     * Encrypts a file with CryptoCP for the own public certificate and every configured receiver
     * certificate, writing the result next to the input with ".enc" appended. Example: X.zip
     * becomes X.zip.enc in the same directory.
     */
    private Path encryptFileTALK(Path signedTALK) throws EcnryptTALKException {
        log.info("start encrypt talk");
        File encryptedFile = new File(signedTALK.toString() + ".enc");
        File publicCertificate = null;

        try {
            publicCertificate = profileDBService.getPublicCertificate();
        } catch (ProfileException e) {
            throw new EcnryptTALKException(e);
        }

        List<ReceiverCertDto> receiverCertList = profileService.getReceiverCertList();
        // Every receiver certificate path has to name an existing regular file; the first bad one
        // aborts before the encryption utility runs and names the setting to check.
        for (ReceiverCertDto receiverCertDto : receiverCertList) {
            File file = new File(receiverCertDto.getPath());
            if (! file.exists() || ! file.isFile()){
                throw new EcnryptTALKException("Неверно задан путь к файлу сертификата получателя " + receiverCertDto.getName() + ": "
                + receiverCertDto.getPath() + " Проверьте настройки: Управление->Настройки->Системные настройки->Обмен через ЛК ЕПВВ->Сертификаты получателей ТАЛК");
            }
        }

        List<File> additionalCerts = receiverCertList.stream().map(receiverCertDto -> new File(receiverCertDto.getPath())).collect(Collectors.toList());

        log.debug("additional certs for encryption: {}", additionalCerts);

        if (publicCertificate != null) {
            try {

                String cryptcpExePath = profileDBService.getCryptCP();

                CryptTimestampDto cryptTimestampDto = appSettingsService.getCryptTimestampDto();

                // CryptoCP gets the utility path, the own certificate, the timestamp settings and
                // the receiver certificates; the algorithm comes from application configuration.
                CryptoCP cryptoCP = CryptoCP.of(cryptcpExePath, publicCertificate, cryptTimestampDto, additionalCerts.toArray(File[]::new));
                cryptoCP.encryptFile(signedTALK.toString(), encryptedFile.getAbsolutePath(), configProperties.getCryptoproEncryptionalg());
            } catch (CryptoCPException e) {
                throw new EcnryptTALKException(e);
            }
        }
        else {
            log.info("Не найден публичный сертификат КриптоПро.");
            throw new EcnryptTALKException("Не найден публичный сертификат КриптоПро.");
        }

        log.info("finish encrytp talk.");
        return encryptedFile.toPath();
    }

    @Override
    public void encryptTALK(TpkgOut tpkgOut) throws EcnryptTALKException {
        log.info("encrypt TALK start");

        // validate TPKG
        if (tpkgOut == null) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не задан");
        }

        if (! Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не требует шифрования");
        }

        Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());

        Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName());
        Path encryptedTALK = encryptFileTALK(innerZipFile);

        // State and file name change only after encryption succeeded, so a failure leaves the
        // package in NEED_ENCRYPT.
        tpkgOut.setStateId(TpkgOutStateEnum.FORMED.getId());
        tpkgOut.setFileName(encryptedTALK.getFileName().toString());

        tpkgOutRepo.update(tpkgOut);

        // выполнить отправку оповещения о формировании ТАЛК
        massMailNotificationService.notifyTpkgOut(tpkgOut, null);

        log.info("encrypt TALK finished.");
    }

    @Override
    public void encryptTALK(TpkgOut tpkgOut, Path matrixFilePath) throws EcnryptTALKException {
        log.info("encrypt TALK start");

        // validate TPKG
        if (tpkgOut == null) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не задан");
        }

        if (! Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не требует шифрования");
        }

        Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());

        Path encryptedTALK = encryptFileTALK(matrixFilePath);

        String encryptedFileName = encryptedTALK.getFileName().toString();
        Path encryptedTALKinStore = Path.of(taLkDirFullPath.toString(), encryptedFileName);
        try {
            Files.move(encryptedTALK, encryptedTALKinStore, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new EcnryptTALKException("Ошибка переноса зашифрованной упаковки в директорию хранения:"
                    + e.getMessage());
        }

        tpkgOut.setStateId(TpkgOutStateEnum.FORMED.getId());
        tpkgOut.setFileName(encryptedFileName);

        tpkgOutRepo.update(tpkgOut);

        // выполнить отправку оповещения о формировании ТАЛК
        massMailNotificationService.notifyTpkgOut(tpkgOut, null);

        log.info("encrypt TALK finished.");
    }

    @Override
    public Result forceEncrypt(Integer taId) {
        log.info("start force encrypt TALK, id: {}", taId);

        long operId = loggerAPIService.beginAction(ShellAction.SHL_REPACK_TA.id(), ShellAction.getExtName(), ShellAction.getVersion());

        TpkgOut tpkgOut = tpkgOutRepo.findById(taId);

        if (tpkgOut == null) {
            loggerAPIService.endAction( operId, "Упаковка с идентификатором "
                    + taId + " на найдена в БД.", ActionStates.ACTION_ERROR.Id());
            return new Result(1,"Упаковка с идентификатором "
                    + taId + " на найдена в БД.");
        }

        try {
            // FORMED is checked first so an already encrypted package gets its own message instead
            // of the generic "not ready" one.
            if (tpkgOut.getStateId().equals(TpkgOutStateEnum.FORMED.getId())){
                loggerAPIService.endAction( operId, "Упаковка с идентификатором "
                        + taId + " уже зашифрована и готова к отправке, шифрование не требуется.", ActionStates.ACTION_ERROR.Id());
                return new Result(1,"Исходящая упаковка уже зашифрована и готова к отправке, обновите интерфейс Исходящие.");
            }

            if (!isTpkgOutCanBeSended(tpkgOut)) {
                loggerAPIService.endAction( operId, "Упаковка с идентификатором "
                        + taId + " не готова к шифрованию и отправке.", ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Исходящая упаковка не готова к шифрованию и отправке");
            }

        } catch (TpkgOutException e) {
            loggerAPIService.endAction( operId, "Упаковка с идентификатором "
                    + taId + ":" + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            return new Result(1,e.getMessage());
        }

        try {
            deleteNonSignSigns(tpkgOut);
            // The state is persisted before packing, so a packing or encryption failure leaves the
            // package in NEED_ENCRYPT with its unsigned rows already removed.
            setStatus(tpkgOut, TpkgOutStateEnum.NEED_ENCRYPT);

            Path matrixFilePath = packArchAndSignsToMatrix(tpkgOut);

            encryptTALK(tpkgOut, matrixFilePath);

            moveMatrixToStore(operId, tpkgOut, matrixFilePath);

        } catch (CreateTaLkException e) {
            log.error("error pack matrix: {}", e.getMessage());
            loggerAPIService.endAction( operId, "Ошибка при архивировании ТАЛК "
                    + taId + ":" + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            return new Result(1,"Ошибка при архивировании ТАЛК: " + e.getMessage());
        } catch (EcnryptTALKException e) {
            log.error("error encrypt matrix: {}" , e.getMessage());
            loggerAPIService.endAction( operId, "Ошибка при шифровании ТАЛК "
                    + taId + ":" + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            return new Result(1,"Выполнена архивация для шифрования. Ошибка при шифровании ТАЛК: " + e.getMessage());
        }

        log.info("done force encrypt TALK {}", tpkgOut.getGuidTpkg());
        loggerAPIService.endAction( operId, "Упаковка " + tpkgOut.getGuidTpkg() + " сформирована.", ActionStates.EXECUTED.Id());

        return new Result(0, "Упаковка " + tpkgOut.getGuidTpkg() + " сформирована.");
    }

    /**
     * Ready means NEED_ENCRYPT, or NEED_SIGN with at least one signer row whose isSigned is above
     * zero. Any other state gives false, and a null package or state throws.
     */
    private boolean isTpkgOutCanBeSended(TpkgOut tpkgOut) throws TpkgOutException {
        if (tpkgOut == null) {
            throw new TpkgOutException("Ошибка исходящей упаковки: упаковка не задана");
        }

        if (tpkgOut.getStateId() == null) {
            throw new TpkgOutException("Ошибка статуса исходящей упаковки: не задан");
        }

        if (tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            return true;
        }

        // подписана как минимум одна подпись
        if (tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_SIGN.getId())) {
            List<TpkgOutSign> tpkgOutSigns = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
            for (var tpkgOutSign : tpkgOutSigns) {
                if (tpkgOutSign.getIsSigned() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rows with isSigned equal to 0 are deleted; all other rows stay as recorded signatures.
     */
    private void deleteNonSignSigns(TpkgOut tpkgOut) {
        log.debug("start deleteNonSignSigns");
        List<TpkgOutSign> tpkgOutSigns = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
        for (TpkgOutSign tpkgOutSign : tpkgOutSigns) {
            if (tpkgOutSign.getIsSigned() == 0) {
                log.debug("delete sign: {}", tpkgOutSign);
                tpkgOutSignRepo.delete(tpkgOutSign);
            }
        }
    }

    /**
     * The entry is named after the file's own name, with no directory part.
     */
    private static void addFileToZip(ZipOutputStream zip, File file, boolean isDelete) throws IOException {
        addFileToZip(zip, file.getPath(), file.getName(), isDelete);
    }

    /**
     * The whole file is read into memory before it is written as one entry. A failed delete is
     * logged and not thrown, so the archive is still complete.
     */
    private static void addFileToZip(ZipOutputStream zip, String file, String archiveName, Boolean delete) throws IOException {

        var ent = new ZipEntry(archiveName);
        zip.putNextEntry(ent);
        try (FileInputStream fis = new FileInputStream(file)) {
            zip.write(fis.readAllBytes());
        }
        zip.closeEntry();

        if (delete) {
            if (!new File(file).delete()) {
                log.warn("file {} do not deleted", file);
            }
        }
    }

    /**
     * Writes one signer row per code in array order, so a repeated code gives repeated rows. An
     * unknown code still gets a row, with a null role.
     */
    private void saveInfoAboutAllRequiredSigners(Integer[] signers, Integer tpkgOutId) {
        log.info("Сохранение информации о всех необходимых подписантах для данного ТА ЛК.");
        for(int signer: signers) {
            TpkgOutSign tpSign = new TpkgOutSign();
            tpSign.setTpkgOutId(tpkgOutId);
            SignTypeRole signTypeRole = signTypeRoleRepo.findById(signer).orElse(null);
            tpSign.setSignTypeRole(signTypeRole);
            tpkgOutSignRepo.save(tpSign);
        }
    }

    private Integer insertDataToTpkgOut(String pluginId,
                                        String pluginVersion,
                                        Oes oes,
                                        String tkDirRelatedPath,
                                        String ieFileName,
                                        LocalDateTime createTime,
                                        int optionId,
                                        int reportSourceId,
                                        int state,
                                        String pc_route,
                                        Long signOptionId,
                                        boolean isUiShell) throws OesFileException, CreateTaLkException {
        // Wraps a single Oes so both packing paths share the list-based insert.
        List<Oes> oesList = new ArrayList<>();
        oesList.add(oes);
        return insertDataToTpkgOut(pluginId, pluginVersion, oesList, tkDirRelatedPath, ieFileName, createTime, optionId, reportSourceId, state, pc_route, signOptionId, isUiShell);
    }

    // обратите внимание, это создает упаковку с массивом отчетов или одним отчетом
    private Integer insertDataToTpkgOut(String pluginId,
                                        String pluginVersion,
                                        List<Oes> oesList,
                                        String tkDirRelatedPath,
                                        String ieFileName,
                                        LocalDateTime createTime,
                                        int optionId,
                                        int reportSourceId,
                                        int state,
                                        String pc_route,
                                        Long signOptionId,
                                        boolean isUiShell) throws OesFileException, CreateTaLkException {
        // данные упаковки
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
                // количество пакетов
                .partCnt(1)
                .guidPkg(" ")
                .pcRoute(pc_route)
                .pcRouteAuto(pc_route)
                .signOptionId(signOptionId)
                .guidTpkg(UUID.randomUUID().toString())
                .uiShell(isUiShell? 1: 0)
                .build();
        // The package row gets task id 2, type id 2, one part, a placeholder package guid, the
        // same value for route and automatic route, a random package guid and the UI flag as 1 or
        // 0.
        Integer tpkgOutId;
        try {
            // The row is inserted before any report value is checked, because the file rows below
            // need its id.
            tpkgOutId = tpkgOutRepo.insert(tpkgOut);
        } catch (TpkgOutInsertException e) {
            throw new CreateTaLkException("Ошибка добавление упаковки в СУБД.", e);
        }

        for (Oes oes: oesList) {
            OesInfo oesInfo = oes.getOesInfo();
        // данные файла отчета:
        String kodOrg = oesInfo.getKodOrg();
        String regn;
        String filn;
        // A code of the form "regn/filn" is split at the first slash; without a slash the whole
        // code is the registration number and there is no branch number.
        if (kodOrg.contains("/")) {
            regn = kodOrg.substring(0, kodOrg.indexOf('/'));
            filn = kodOrg.substring(kodOrg.indexOf('/') + 1);
        } else {
            regn = kodOrg;
            filn = null;
        }

        // регистр. номер не должен - быть больше 5 чисел
        if (StringUtils.hasText(regn)) {
            if (regn.length() > 5) {
                tpkgOutRepo.deleteById(tpkgOutId);
                throw new OesFileException("Ошибка значения рег.номера КО:" + kodOrg);
            }
        }
        if (filn != null) {
            if (filn.length() > 5) {
                tpkgOutRepo.deleteById(tpkgOutId);
                throw new OesFileException("Ошибка значения рег.номера КО:" + kodOrg);
            }
        }

        // The main report row carries the report guid, OKUD, form code, numbers, dates and
        // registry report id, and is marked as the main file.
        TpkgOutFile tpkgOutFile = TpkgOutFile.builder()
                .tpkgId(tpkgOutId)
                // для исходящего файла всегда 1
                .stateId(1)
                // признак основного файла
                .repType("1")
                // имя файла
                .fileName(oesInfo.getFileName())
                // guid отчета в оэс
                .guid(oesInfo.getOesGuid())
                // ОКУД
                .okud(oesInfo.getOkud())
                // код формы
                .formCode(oesInfo.getKodForm())
                // рег.номер
                .regn(regn)
                // фил.номер
                .filn(filn)
                // дата отчета
                .dateReport(oesInfo.getReportDate())
                // дата формирования
                .dateCreate(oesInfo.getDateTimeCreate())
                // внутренний idшник отчета
                .reportId(oes.getReportId())
            .build();


        tpkgOutFileRepo.insert(tpkgOutFile);

        // добавление файлов-вложений в TpkgOutFile
        for (OesAttachment oesAttachment: oesInfo.getAttachments()) {
            // Attachment rows carry only the package id, name, state and the report's dates.
            TpkgOutFile tpkgOutAttachFile = TpkgOutFile.builder()
                    .tpkgId(tpkgOutId)
                    .fileName(oesAttachment.getFileName())
                    .stateId(1)
                    .dateReport(oesInfo.getReportDate())
                    .dateCreate(oesInfo.getDateTimeCreate())
                    .build();
            tpkgOutFileRepo.insert(tpkgOutAttachFile);
        }

        }

        return tpkgOutId;
    }

    // удаление временной папки вместе с файлами
    private void deleteTmpFiles(List<Path> paths) {
        try {
            // удаляем папку из пути к одному или списку файлов
            for (Path path: paths) {
                if (path.toFile().getParentFile().exists() && path.toFile().getParentFile().isDirectory()) {
                    FileUtils.cleanDirectory(path.toFile().getParentFile());
                    FileUtils.deleteDirectory(path.toFile().getParentFile());
                }
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }
    }

    // проверка, что тип ОЭС - "Отчетность КО"
    private boolean isOko(OesInfo oesInfo) {

        return oesInfo != null && oesInfo.getOesType() != null &&
                (oesInfo.getOesType().equalsIgnoreCase("Отчетность КО"));
    }

    // формирует файл описи list.xml для нескольких файлов
    private void createListXmlMultiform(List<Oes> oesList, Path listXmlPath) throws CreateTaLkException {

        // DocType - тип файла, входящего в состав пакета передачи данных
        String beginTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<lst:InventoryList xsi:schemaLocation=\"urn:cbr-ru:list list.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:lst=\"urn:cbr-ru:list\">";
        StringBuilder stb = new StringBuilder(beginTag);

        // добавляем последовательно информацию о каждом файле
        for (Oes oesFiles: oesList) {

            OesInfo oesInfo = oesFiles.getOesInfo();
            List<Path> attorneyFiles = oesFiles.getAttorneyFiles();

            String oesFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "1", "xml", oesInfo.getOesGuid(), PrepareTalkUtils.escapeXml(FileNameUtils.getBaseName(oesInfo.getFileName())));
            stb.append(oesFileInfo);
            for (OesAttachment oesAttachment : oesInfo.getAttachments()) {

                String fileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                        "2", oesAttachment.getExtension(), oesAttachment.getGuid(), PrepareTalkUtils.escapeXml(FileNameUtils.getBaseName(oesAttachment.getFileName())));
                stb.append(fileInfo);
            }
            // добавляем доверенности (если вдруг загружены)
            for (Path attorneyFile : attorneyFiles) {
                String attorneyFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                        "3", FileNameUtils.getExtension(attorneyFile.toString()), UUID.randomUUID(), PrepareTalkUtils.escapeXml(FileNameUtils.getBaseName(attorneyFile.getFileName().toString())));
                stb.append(attorneyFileInfo);
            }

        }

        stb.append("</lst:InventoryList>");
        try {
            Files.writeString(listXmlPath,  stb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Ошибка при создании файла описи list.xml.", e);
            throw new CreateTaLkException("Ошибка при создании файла описи list.xml.", e);
        }
    }

    // поиск файла-вложения по его имени
    private Path searchAttachFile(String attachFileName, List<Path> otherFiles){

        // The loop does not stop at the first hit, so with two names equal ignoring case the later
        // one is returned; null means no match.
        Path foundFilePath = null;
        for (Path otherFile: otherFiles) {
            if (otherFile.getFileName().toString().equalsIgnoreCase(attachFileName)) {
                foundFilePath = otherFile;
            }
        }
        return foundFilePath;

    }

    // пробрасывает проверяемое исключение без объявления его в сигнатуре
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, leaves here
        // unchanged. The RuntimeException return type only lets a caller write "throw rethrow(e)"
        // so the compiler sees the branch end; nothing is ever returned.
        throw (T) thrown;
    }

}
