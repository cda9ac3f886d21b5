/*
 * Manages outgoing transport envelopes. It lists and counts them with filters and gathers the
 * parameters a client needs before packing. Packing of database reports or uploaded files is
 * handed to TransportPackageService, and finished envelopes are delivered by copying them to a
 * directory or returning them in an HTTP response. Each envelope record names a directory under
 * the profile storage path that holds the envelope file and an "incoming_files" subdirectory with
 * its source files, and the methods rebuild those paths from the record's directory and file
 * names. Several operations open a loggerAPIService action with beginAction, log events against
 * its id and close it with endAction.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CreateTransportEnvelopeException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.SignaturaSystemCertsPaths;
import ru.ixravik.uc.uccontainer.model.db.profiledb.TkPackageSettings;
import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;
import ru.ixravik.uc.uccontainer.model.db.report.RepAttach;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutOpt;
import ru.ixravik.uc.uccontainer.model.dto.CertificateDto;
import ru.ixravik.uc.uccontainer.model.dto.PackageParamsDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.TpkgOutDto;
import ru.ixravik.uc.uccontainer.model.dto.TpkgOutFileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.PathsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.TkSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.AllowDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.KeyDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.PluginSKZIDto;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.model.xml.profile.PackageSettings;
import ru.ixravik.uc.uccontainer.repo.profiledb.TkPackageSettingsRepository;
import ru.ixravik.uc.uccontainer.repo.report.PCRoutesRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepAttachRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutOptRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSrcRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutStateRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutTypeRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.web.SkziClientV2;

@Service
public class TransportPackageOutServiceImpl implements TransportPackageOutService {
    private static final Logger log = LoggerFactory.getLogger(TransportPackageOutServiceImpl.class);
    /**
     * Name of the subdirectory inside each envelope directory that holds the envelope's source
     * files; deleteTpkgFiles, downloadFilesNet and downloadFiles all build paths through it.
     */
    private static final String INCOMING_FILES = "incoming_files";
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutTypeRepo tpkgOutTypeRepo;
    private final TpkgOutOptRepo tpkgOutOptRepo;
    private final TpkgOutStateRepo tpkgOutStateRepo;
    private final TpkgOutSrcRepo tpkgOutSrcRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final ReportRepository reportRepo;
    private final TransportPackageService transportPackageService;
    private final RepAttachRepository repAttachRepository;
    private final LoggerAPIService loggerAPIService;
    private final SkziClientV2 skziClientV2;
    private final PCRoutesRepository pcRoutesRepository;
    private final ProfileDBService profileDBService;
    private final ProfileService profileService;
    private final PluginsRegister pluginsRegister;
    private final ParamsService paramsService;
    /**
     * Injected into the field rather than through the constructor, so it is only set after
     * construction; getActualTomeSize is its only user and reads the per-profile tome size through
     * it.
     */
    @Autowired
    private TkPackageSettingsRepository tkPackageSettingsRepository;

    /**
     * Every other collaborator arrives here and is kept in a final field.
     */
    @Autowired
    public TransportPackageOutServiceImpl(TpkgOutRepo tpkgOutRepo, TpkgOutTypeRepo tpkgOutTypeRepo, TpkgOutOptRepo tpkgOutOptRepo,
                                          TpkgOutStateRepo tpkgOutStateRepo, TpkgOutSrcRepo tpkgOutSrcRepo,
                                          TpkgOutFileRepo tpkgOutFileRepo, ReportRepository reportRepo, TransportPackageService transportPackageService,
                                          RepAttachRepository repAttachRepository, LoggerAPIService loggerAPIService,
                                          SkziClientV2 skziClientV2, PCRoutesRepository pcRoutesRepository,
                                          ProfileDBService profileDBService, ProfileService profileService,
                                          PluginsRegister pluginsRegister, ParamsService paramsService) {
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutTypeRepo = tpkgOutTypeRepo;
        this.tpkgOutOptRepo = tpkgOutOptRepo;
        this.tpkgOutStateRepo = tpkgOutStateRepo;
        this.tpkgOutSrcRepo = tpkgOutSrcRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.reportRepo = reportRepo;
        this.transportPackageService = transportPackageService;
        this.repAttachRepository = repAttachRepository;
        this.loggerAPIService = loggerAPIService;
        this.skziClientV2 = skziClientV2;
        this.pcRoutesRepository = pcRoutesRepository;
        this.profileDBService = profileDBService;
        this.profileService = profileService;
        this.pluginsRegister = pluginsRegister;
        this.paramsService = paramsService;
    }

    /**
     * Returns one page of envelope DTOs matching the filters, with filtering and paging left to
     * the repository; the call is recorded as one logged action, and the result code is 0 because
     * this method has no failure branch.
     */
    @Override
    public Result getTransportEnvelopes(String name, String[] plugins, LocalDateTime dateCreate,
                                        String[] packageTypes, String[] states, Integer pageSize, Integer pageIndex) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_GET_LIST_OUT_TPKG.id(), ShellAction.getExtName(), ShellAction.getVersion());
        List<TpkgOutDto> list = tpkgOutRepo.findByParams(name, plugins, dateCreate, packageTypes, states, pageSize, pageIndex);
        loggerAPIService.endAction(operId, "Получение списка всех транспортных пакетов", ActionStates.EXECUTED.Id());
        return new Result(0, "", list);
    }

    /**
     * Companion to getTransportEnvelopes that takes the same filters without paging and returns
     * the total, so a caller can work out the page count; no action is logged here.
     */
    @Override
    public Result getTransportEnvelopesCount(String name, String[] plugins, LocalDateTime dateCreate,
                                        String[] packageTypes, String[] states) {
        return new Result(0, "", tpkgOutRepo.findByParamsCount(name, plugins, dateCreate, packageTypes, states));
    }

    /**
     * For each id, removes the envelope file and its source files from disk, resets linked reports
     * and removes the envelope directory; only after the loop are all rows deleted in one
     * repository call. Disk errors are only logged, so the database deletion still runs when files
     * are already gone. Because the method is transactional, the report status saves and the batch
     * delete commit together.
     */
    @Override
    @Transactional
    public Result deleteTransportEnvelope(Integer[] ids) {
        for (Integer id : ids) {
            TpkgOut tpkgOut = tpkgOutRepo.findById(id);
            log.info("Удаление ТК: " + tpkgOut.toString());

            // The file records are read here, before deleteByIds runs at the end, because both the
            // disk cleanup and the report reset need their file names and report ids.
            List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findByTpkgOutId(id);
            deleteTpkgFiles(tpkgOut, tpkgOutFiles);
            setReportsStatusOnDeleteTE(tpkgOutFiles);

            // The directory is removed after the individual files; a failure here is logged and
            // the loop moves on to the next id.
            Path tkDir = Path.of(profileService.getStoragePath().toString(), tpkgOut.getDirName());
            try {
                MyFileUtils.deleteDirWithFiles(tkDir.toFile());
            } catch (IOException e) {
                log.error("Ошибка при чистке директории ТК: " + tkDir.toString(), e);
            }
        }
        // The count reported by the repository is returned as the result data alongside a fixed
        // success message.
        int count = tpkgOutRepo.deleteByIds(Arrays.asList(ids));
        return new Result(0, "Транспортные конверты удалены успешно", count);
    }

    /**
     * Moves each report linked to the given file records from PACKED back to FORMED; reports in
     * any other status are left untouched. A null list returns at once, and file records without a
     * report id, or whose report no longer exists, are skipped.
     */
    private void setReportsStatusOnDeleteTE(List<TpkgOutFile> tpkgOutFiles){
        if(tpkgOutFiles == null) return;
        for(TpkgOutFile tpkgOutFile: tpkgOutFiles){
            if(tpkgOutFile.getReportId() != null){
                Optional<Report> optionalReport = reportRepo.findById(tpkgOutFile.getReportId());
                if(optionalReport.isPresent()){
                    Report report = optionalReport.get();
                    if(report.getStatusReport().equals(StatusReport.PACKED.getCode())){
                        report.setStatusReport(StatusReport.FORMED.getCode());
                        reportRepo.save(report);
                    }
                }
            }
        }
    }

    /**
     * Builds the PackageParamsDto a client shows before packing. For type null or 1, it fills the
     * encryption and recipient certificates from the crypto client and the tome size from
     * settings. For type 2, it only checks that cabinet connection parameters exist and logs the
     * outcome, so the certificate lists stay empty and tomeSize stays null. Any failure is
     * reported only through the logged action; the returned code is always 0.
     */
    @Override
    public Result checkParameters(Integer[] ids, Integer packageTypeId) {
        List<CertificateDto> encryptCertificates = new ArrayList<>();
        List<CertificateDto> recipientCertificates = new ArrayList<>();
        String tomeSize = null;
        // A null type takes the same certificate branch as type 1, but the library check further
        // down runs only for an explicit 1.
        if (packageTypeId == null || packageTypeId == 1) {
            Result resultCert = skziClientV2.getSavedUserCertificatesNamesOrSystem();
            Result resultMyCert = skziClientV2.getMyUserCertificateOrSystem();
            // The two certificate calls are handled independently: a failed call leaves its list
            // empty without failing the whole result.
            if (resultMyCert.getResultCode() == 0) {
                encryptCertificates.add((CertificateDto) resultMyCert.getData());
            }
            if (resultCert.getResultCode() == 0) {
                recipientCertificates.addAll((List<CertificateDto>) resultCert.getData());
            }
            tomeSize = getTkTomeSize();
        } else if (packageTypeId == 2) {
            long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TK.id(), "Получение набора параметров для упаковки отчета в ТА ЛК.", ShellAction.getExtName(), ShellAction.getVersion());
            String msg = "";
            // Only the result code is used, to choose between an EXECUTED and a WARNING log entry;
            // the returned parameters are not put into the DTO.
            Result result = profileDBService.getCabinetParamsOrCommon();
            if (result.getResultCode() == 0) {
                msg = "Набор параметров для упаковки отчета в ТА ЛК успешно получен.";
                loggerAPIService.endAction(operId, msg, ActionStates.EXECUTED.Id());
            } else {
                msg = "Не заданы параметры подключения к Личному Кабинету";
                loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id());
            }
        }
        List<TpkgOutOpt> tpkgOutOpts = tpkgOutOptRepo.findAll();
        // Counts how many of the selected reports have at least one attachment; ids with no
        // matching report are ignored.
        int attachmentsExistsCount = 0;
        if (ids != null && ids.length > 0) {
            log.info("Проверка наличия файлов прикреплений в отчетах.");
            for (Integer id : ids) {
                Report report = reportRepo.findById(id.longValue()).orElse(null);
                if (report != null) {
                    List<RepAttach> attaches = repAttachRepository.findRepAttachesByReport(report);
                    if (!attaches.isEmpty()) {
                        attachmentsExistsCount++;
                    }
                }
            }
            // If any selected report has attachments, only options whose code equals "fn"
            // (ignoring case) are kept. The i-- after remove makes the loop re-examine the same
            // index, because later elements shift left. Example: codes [f1, fn] give i=0, remove
            // f1, list [fn], i back to 0, and fn is kept.
            if (attachmentsExistsCount >= 1) {
                for (int i = 0; i < tpkgOutOpts.size(); i++) {
                    if (!tpkgOutOpts.get(i).getCode().equalsIgnoreCase("fn")) {
                        tpkgOutOpts.remove(i);
                        i--;
                    }
                }
            }
        }
        PackageParamsDto dto = PackageParamsDto.builder()
                .encryptionCertificates(encryptCertificates)
                .recipientCertificates(recipientCertificates)
                .packageOptions(tpkgOutOpts)
                .packageTypes(tpkgOutTypeRepo.findAll())
                .reportSources(tpkgOutSrcRepo.findAll())
                .transportPackageStates(tpkgOutStateRepo.findAll())
                .tomeSize(tomeSize)
                .build();
        // For type 2 the options are replaced with this fixed pair, so the attachment-based
        // narrowing above has no effect for that type.
        if (packageTypeId != null && packageTypeId == 2) {
            List<TpkgOutOpt> tpkgOutOptList = new ArrayList<>();
            tpkgOutOptList.add(new TpkgOutOpt(1, "f1", "в один файл"));
            tpkgOutOptList.add(new TpkgOutOpt(2, "fn", "в отдельные файлы"));
            dto.setPackageOptions(tpkgOutOptList);
        }
        // The lowercased OS name picks which native library file to look for. A missing file is
        // logged only as a WARNING and does not change the returned code.
        String os = System.getProperty("os.name").toLowerCase();
        if (packageTypeId != null && packageTypeId == 1) {
            long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TK.id(), "Получение набора параметров для упаковки отчета в транспортный конверт.", ShellAction.getExtName(), ShellAction.getVersion());
            if (os.contains("win") && !Files.exists(Paths.get("C:/Windows/System32/spki1jni.dll"))) {
                String msg = "Отсутствует Java API СКАД Сигнатура для ОС Windows (/Windows/System32/spki1jni.dll)." +
                        "Необходимо установить ПО СКАД Сигнатура: Java API.";
                loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id());
            } else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
                if (!Files.exists(Paths.get("/opt/Validata/VDCSP/lib/amd64/libspki1jni.so"))) {
                    String msg = "Отсутствует Java API СКАД Сигнатура для ОС Linux (/opt/Validata/VDCSP/lib/amd64/libspki1jni.so)." +
                            "Необходимо установить ПО СКАД Сигнатура: Java API.";
                    loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id());
                } else {
                    loggerAPIService.endAction(operId, "Набор параметров для упаковки отчета в транспортный конверт успешно получен.", ActionStates.EXECUTED.Id());
                }
            } else {
                loggerAPIService.endAction(operId, "Набор параметров для упаковки отчета в транспортный конверт успешно получен.", ActionStates.EXECUTED.Id());
            }
        }
        return new Result(0, "", dto);
    }

    /**
     * The tome size from the profile's package settings wins unless it is null or empty, in which
     * case the system TkSettings value is used; the value is returned as the raw string without
     * parsing.
     */
    private String getTkTomeSize() {
        ProfileDto profileDto = profileDBService.getProfile();
        PackageSettings packageSettings = profileDto.getServices().getPackageSettings();
        String tomeSize;
        if (!StringUtils.isEmpty(packageSettings.getTomeSize())) {
            tomeSize = packageSettings.getTomeSize();
        } else {
            TkSettings tkSettings = profileService.getTkSettings();
            tomeSize = tkSettings.getTomeSize();
        }
        return tomeSize;
    }

    /**
     * Each delete has its own try, so a missing or locked file is logged and does not stop the
     * rest. Files.delete throws NoSuchFileException for an absent file, so already-removed files
     * end up in the error log. The envelope file sits directly in the envelope directory, while
     * source files sit under INCOMING_FILES.
     */
    private void deleteTpkgFiles(TpkgOut tpkgOut, List<TpkgOutFile> tpkgOutFiles) {
        try {
            Files.delete(Path.of(profileService.getStoragePath().toString(), tpkgOut.getDirName(), tpkgOut.getFileName()));
        } catch (IOException e) {
            log.error("Ошибка при удалении ТК: " + tpkgOut.getFileName(), e);
        }
        for (TpkgOutFile tpkgOutFile : tpkgOutFiles) {
            Path path = Path.of(profileService.getStoragePath().toString(), tpkgOut.getDirName(), INCOMING_FILES, tpkgOutFile.getFileName());
            try {
                Files.delete(path);
            } catch (IOException e) {
                log.error("Ошибка при удалении файла ТК. Путь к файлу " + path.toString(), e);
            }
        }
    }

    /**
     * This and the next three lookups return whole dictionary tables unfiltered, the same tables
     * checkParameters bundles into its DTO.
     */
    @Override
    public Result getTransportEnvelopesStatuses() {
        return new Result(0, "", tpkgOutStateRepo.findAll());
    }

    @Override
    public Result getPackageTypes() {
        return new Result(0, "", tpkgOutTypeRepo.findAll());
    }

    @Override
    public Result getPackageOptions() {
        return new Result(0, "", tpkgOutOptRepo.findAll());
    }

    @Override
    public Result getReportSources() {
        return new Result(0, "", tpkgOutSrcRepo.findAll());
    }

    /**
     * Confirms that the envelope exists before paging its files. For an unknown id it logs an
     * error event and an error action, then returns code 1 with an empty message instead of an
     * empty list.
     */
    @Override
    public Result getTransportEnvelopeFiles(Integer tpkgId, Integer pageSize, Integer pageIndex) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_GET_LIST_OUT_TPKG_FILES.id(), ShellAction.getExtName(), ShellAction.getVersion());

        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);

        if (tpkgOut != null) {
            loggerAPIService.logEvent(operId, this.getClass().getName(),
                    "Получение данных о ТК из БД", EventStates.EXECUTED.Id());

            List<TpkgOutFileDto> dtos = tpkgOutFileRepo.findByParams(tpkgId, pageSize, pageIndex);

            loggerAPIService.endAction(operId, "Список файлов получен", ActionStates.EXECUTED.Id());
            return new Result(0, "", dtos);
        } else {
            loggerAPIService.logEvent(operId, this.getClass().getName(),
                    "Получение данных о К из БД: нет данных tpkgId=" + tpkgId, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "Нет данных о ТК в БД", ActionStates.ACTION_ERROR.Id());

            return new Result(1, "");
        }
    }

    /**
     * Unlike getTransportEnvelopeFiles, the count does not check that the envelope exists first.
     */
    @Override
    public Result getTransportEnvelopeFilesCount(Integer tpkgId) {
        return new Result(0, "", tpkgOutFileRepo.findByParamsCount(tpkgId));
    }

    /**
     * Packs reports stored in the database. It first rejects a selection whose reports span
     * several plugins or include a missing report, then delegates to makeEnvelopeFromDb, which may
     * create several envelopes whose ids are returned. Only CreateTransportEnvelopeException is
     * turned into a code 1 result; the logged action is closed with an error in that case.
     */
    @Override
    public Result packageFromDataBase(Integer[] ids, int packageOptionId, String encryptionCertificateId,
                                      String[] recipientsCertificates, Integer tomeSize) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TK.id(), ShellAction.getExtName(), ShellAction.getVersion());

        // Runs before any packing, so a mixed selection creates nothing and ends the action with
        // an error.
        if (!allReportsBelongToOnePlugin(ids)) {
            String errorMsg = "Выбранные экземпляры отчетов принадлежат разным расширениям. Выберите отчеты одного и тоже расширения.";
            loggerAPIService.logEvent(operId, this.getClass().getName(), errorMsg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "Ошибка при формировании ТК.", ActionStates.ACTION_ERROR.Id());
            return new Result(1, errorMsg);
        }

        try {
            List<Integer> createdTkIds = transportPackageService.makeEnvelopeFromDb(ids, packageOptionId, encryptionCertificateId,
                    recipientsCertificates, tomeSize);
            loggerAPIService.endAction(operId, "ТК из БД успешно сформирован(ы).", ActionStates.EXECUTED.Id());
            return new Result(0, "ТК успешно сформирован(ы).", createdTkIds);
        } catch (CreateTransportEnvelopeException e) {
            String msg = "Ошибка формирования ТК для reportIds = " + Arrays.toString(ids) + ". " + e.getMessage();
            log.info(msg, e);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "Ошибка при формировании ТК.", ActionStates.ACTION_ERROR.Id());
            return new Result(1, e.getMessage());
        }
    }

    /**
     * Variant for plugin callers: the tome size and recipient certificates come from settings
     * instead of the request, and the encryption certificate is passed as null. Any exception
     * thrown while resolving certificates or packing becomes code 1 with the exception message.
     */
    @Override
    public Result packageFromDbFromPlugin(Integer[] ids, int packageOptionId,String pluginId) {
        Integer tomeSize = getActualTomeSize();
        String[] certsArray;
        try {
            certsArray = getActualRecipientsCertificates(pluginId);
            return packageFromDataBase(ids, packageOptionId, null, certsArray, tomeSize);
        } catch (Exception e) {
            return new Result(1, e.getMessage());
        }
    }

    /**
     * Resolves the semicolon-separated recipient certificate list for a plugin. It scans the
     * crypto plugin's keys for one whose first permission names pluginId; there is no break, so
     * the last matching key wins. A matching key supplies either its profile-based or its direct
     * list, depending on useSignatureProfile; with no match, system settings are used the same
     * way. Entries are trimmed, so "a ; b" gives ["a", "b"]. If the chosen list is null or empty,
     * an Exception with a message is thrown.
     */
    private String[] getActualRecipientsCertificates(String pluginId) throws Exception {
        KeyDto requaredKeys = null;
        PluginSKZIDto pluginSKZIDto = skziClientV2.getPluginSKZIDto();
        if(pluginSKZIDto != null){
            List<KeyDto> keyDtoList = pluginSKZIDto.getKeys();
            if(keyDtoList != null && keyDtoList.size() > 0){
                for(KeyDto keyDto: keyDtoList){
                    if(keyDto != null && keyDto.getPermissions().size() > 0){
                        // Only the first permission of each key is examined, and it is cast to
                        // AllowDto.
                        if(((AllowDto) keyDto.getPermissions().get(0)).getPluginId().equals(pluginId)){
                            requaredKeys = keyDto;
                        }
                    }
                }
            }
        }
        // A plugin-specific key overrides the system settings entirely; the system certificate
        // paths are never consulted when a key matched.
        if(requaredKeys != null){
            if(requaredKeys.isUseSignatureProfile()) {
                if(!StringUtils.isEmpty(requaredKeys.getRecipientsCertificatesByProfile())) {
                    // String.split drops trailing empty strings, so "a;b;" yields two entries,
                    // while "a;;b" keeps an empty middle entry.
                    String[] certsArray = requaredKeys.getRecipientsCertificatesByProfile().split(";");
                    for (int i = 0; i < certsArray.length; i++) {
                        certsArray[i] = certsArray[i].trim();
                    }
                    return certsArray;
                } else {
                    throw new Exception("В настройках расширения \"Адаптер к СКЗИ\" не указан список сертификатов получателей ТК.");
                }
            } else {
                if(!StringUtils.isEmpty(requaredKeys.getRecipientCertificate())) {
                    String[] certsArray = requaredKeys.getRecipientCertificate().split(";");
                    for (int i = 0; i < certsArray.length; i++) {
                        certsArray[i] = certsArray[i].trim();
                    }
                    return certsArray;
                } else {
                    throw new Exception("В настройках расширения \"Адаптер к СКЗИ\" не указан список сертификатов получателей ТК.");
                }
            }
        } else {
            // No key is bound to this plugin, so the system-wide certificate settings decide,
            // using the same profile-or-direct choice.
            SignaturaSystemCertsPaths systemCerts = profileService.getSignaturaSystemCertsPaths();
            if(systemCerts.isUseSignatureProfile()) {
                if(!StringUtils.isEmpty(systemCerts.getRecipientsCertificatesByProfile())) {
                    String[] certsArray = systemCerts.getRecipientsCertificatesByProfile().split(";");
                    // Arrays.setAll trims in place, with the same effect as the explicit loops in
                    // the key branch.
                    Arrays.setAll(certsArray, i -> certsArray[i].trim());
                    return certsArray;
                } else {
                    throw new Exception("В системных настройках не указан список сертификатов получателей ТК.");
                }
            } else {
                if(!StringUtils.isEmpty(systemCerts.getRecipientsCertificates())) {
                    String[] certsArray = systemCerts.getRecipientsCertificates().split(";");
                    Arrays.setAll(certsArray, i -> certsArray[i].trim());
                    return certsArray;
                } else {
                    throw new Exception("В системных настройках не указан список сертификатов получателей ТК.");
                }
            }
        }
    }

    /**
     * The per-profile tome size takes precedence when a settings row exists and holds a parseable
     * integer. Otherwise the system value is used: "20" gives 20, while "" or "abc" falls back to
     * getTomeSizeFromSystemSettings.
     */
    private Integer getActualTomeSize() {
        Integer tomeSize;
        Optional<TkPackageSettings> tkSettingsUserOpt = tkPackageSettingsRepository.getTkPackageSettings(profileDBService.getDBProfile());
        if (tkSettingsUserOpt.isPresent()) {
            TkPackageSettings tkSettingsUser = tkSettingsUserOpt.get();
            if(!tkSettingsUser.getTomeSize().isEmpty()){
                try {
                    tomeSize = Integer.parseInt(tkSettingsUser.getTomeSize());
                } catch (Exception e) {
                    tomeSize = getTomeSizeFromSystemSettings();
                }
            } else {
                tomeSize = getTomeSizeFromSystemSettings();
            }
        } else {
            tomeSize = getTomeSizeFromSystemSettings();
        }
        return tomeSize;
    }

    /**
     * Parses the system tome size and falls back to 15 when the setting is empty or not an
     * integer. Example: "" gives 15, "30" gives 30, "3x" gives 15.
     */
    private Integer getTomeSizeFromSystemSettings(){
        int defaultTomeSize = 15;
        int tomeSize;
        TkSettings tkSettingsSystem = profileService.getTkSettings();
        if(!tkSettingsSystem.getTomeSize().isEmpty()){
            try {
                tomeSize = Integer.parseInt(tkSettingsSystem.getTomeSize());
            } catch (Exception e){
                tomeSize = defaultTomeSize;
            }
        } else {
            tomeSize = defaultTomeSize;
        }
        return tomeSize;
    }

    /**
     * Packs files uploaded from the client. Uploads are saved to temporary directories, and each
     * zip archive is unpacked into its own temporary directory, with its entries replacing the
     * archive in the list. The list is then handed to makeEnvelopeFromLocalDrive. Afterwards the
     * parent directory of every file, archives included, is cleaned and removed whether packing
     * succeeded or not.
     */
    @Override
    public Result packageFromDisk(MultipartFile[] multipartFiles, int packageOptionId,
                                  String encryptionCertificateId, String[] recipientsCertificates, int tomeSize) {
        List<Path> files;
        try {
            files = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);
        } catch (SaveMultipartFilesToTmpDirException e) {
            return new Result(1, e.getMessage());
        }
        List<Path> zipFiles = new ArrayList<>();
        List<Path> tempDirs = new ArrayList<>();
        try {
            List<Path> unzippedFiles = new ArrayList<>();
            // A ListIterator lets archives be removed from the list while walking it; unpacked
            // entries are gathered separately and appended after the loop, so the list is not
            // changed behind the iterator. Example: [a.txt, b.zip holding c and d] becomes [a.txt,
            // c, d] with zipFiles [b.zip].
            ListIterator<Path> iterator = files.listIterator();
            while (iterator.hasNext()) {
                Path currentPath = iterator.next();
                if (FilenameUtils.getExtension(currentPath.toString()).equalsIgnoreCase("zip")) {
                    Path tempDir = Files.createTempDirectory("TK");
                    tempDirs.add(tempDir);
                    unzippedFiles.addAll(MyFileUtils.unZip(currentPath, tempDir));
                    zipFiles.add(currentPath);
                    iterator.remove();
                }
            }
            files.addAll(unzippedFiles);
        } catch (IOException e) {
            log.error("Ошибка при разархивации", e);
            files.addAll(zipFiles);
            files.forEach(f -> FileUtils.deleteQuietly(f.toFile().getParentFile()));
            tempDirs.forEach(d -> FileUtils.deleteQuietly(d.toFile()));
            return new Result(1, "Ошибка при разархивации");
        }
        // The logged action opens only after the files are ready, so upload and unpack failures
        // never reach the action log.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TK_DISK.id(), ShellAction.getExtName(), ShellAction.getVersion());
        Result result;
        try {
            result = transportPackageService.makeEnvelopeFromLocalDrive(files, packageOptionId,
                    encryptionCertificateId, recipientsCertificates, tomeSize, operId);
            // The action is ended here only for code 0; a non-zero result is returned as it came,
            // and operId is passed in so the delegate can log against the same action.
            if(result.getResultCode() == 0) {
                loggerAPIService.endAction(operId, "ТК из локального диска успешно сформирован.", ActionStates.EXECUTED.Id());
            }
        } catch (CreateTransportEnvelopeException e) {
            String errorMsg = "Ошибка формирования ТК: " + e.getLocalizedMessage();
            log.error(errorMsg, e);
            loggerAPIService.logEvent(operId, this.getClass().getName(), errorMsg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "Ошибка при формировании ТК из локального диска.", ActionStates.ACTION_ERROR.Id());
            result = new Result(1, errorMsg);
        }
        // Cleanup covers both outcomes. The exists check matters because several files can share
        // one parent, which is gone after the first of them is handled. The first IOException
        // stops the remaining deletions and is only logged.
        files.addAll(zipFiles);
        try {
            for(Path file: files){
                File parentDir = file.toFile().getParentFile();
                if(parentDir.exists()){
                    FileUtils.cleanDirectory(parentDir);
                    FileUtils.deleteDirectory(parentDir);
                }
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }
        return result;
    }

    /**
     * Takes the plugin id of the first report and compares every id against it, including the
     * first; any missing report makes the answer false. Example: ids [5, 7] with plugins "p" and
     * "q" give false at id 7.
     */
    private boolean allReportsBelongToOnePlugin(Integer[] reportIds) {
        boolean result = true;
        Report report = reportRepo.findById(reportIds[0].longValue()).orElse(null);
        if (report != null) {
            String pluginId = report.getPluginId();
            for (Integer reportId : reportIds) {
                report = reportRepo.findById(reportId.longValue()).orElse(null);
                if (report == null || !report.getPluginId().equals(pluginId)) {
                    result = false;
                    break;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Finds the directory for sent documents. The profile catalog value is used when the parameter
     * call succeeds and its sent path is non-null; otherwise the system catalog settings are used.
     * Either way the directory must exist, and the system branch returns the trimmed value.
     */
    @Override
    public Result getSendPath() {
        Result r = paramsService.getROKOCatalogParams();
        // The data is cast to PathsDto only once the code is 0.
        if(r.getResultCode() == 0 && ((PathsDto) r.getData()).getSent() != null){
            PathsDto profileROKOCatalogs = (PathsDto) r.getData();
            String sendDir = profileROKOCatalogs.getSent();
            if(!Files.exists(Path.of(sendDir.trim()))) {
                return new Result(1, "\"Директория отправленных ЭД\", заданая в профиле, не существует.");
            }
            return new Result(0, null, sendDir);
        } else {
            SystemCatalogSettings systemCatalogSettings = profileService.getSystemCatalogSettings();
            String sendDir = systemCatalogSettings.getSent();
            if(sendDir == null) {
                String msg = "В системных настройках не задана \"Директория отправленных ЭД\".";
                return new Result(1, msg);
            }
            if(!Files.exists(Path.of(sendDir.trim()))) {
                return new Result(1, "\"Директория отправленных ЭД\" не существует.");
            }
            return new Result(0, null, sendDir.trim());
        }
    }

    /**
     * Ids here are envelope file record ids. Each is mapped to its source file under
     * INCOMING_FILES, and records lacking a directory or file name are skipped and listed in the
     * log message. The response is built by MyFileUtils.getMultiFiles from the paths found, and
     * the action is logged as EXECUTED even when some ids were skipped.
     */
    @Override
    public ResponseEntity<Object> downloadFilesNet(Integer[] ids) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_GET_LIST_OUT_TPKG_FILES.id(), ShellAction.getExtName(), ShellAction.getVersion());
        List<Integer> errorIds = new ArrayList<>();
        List<Path> fileList = new ArrayList<>();
        // получение данных
        for (Integer id : ids) {
            TpkgOutFile tpkgOutFile = tpkgOutFileRepo.findById(id);
            TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutFile.getTpkgId());
            if (tpkgOut.getDirName() != null && tpkgOutFile.getFileName() != null)
                fileList.add(Path.of(profileService.getStoragePath().toString(), tpkgOut.getDirName(), INCOMING_FILES,
                        tpkgOutFile.getFileName()));
            else
                errorIds.add(id);
        }
        ResponseEntity<Object> responseEntity = MyFileUtils.getMultiFiles(fileList);
        if (errorIds.isEmpty())
            loggerAPIService.endAction(operId, "Выгрузка файлов выполнена успешно.", ActionStates.EXECUTED.Id());
        else
            loggerAPIService.endAction(operId, "Слейдующие файлы не были выгружены " + errorIds.toString(), ActionStates.EXECUTED.Id());
        return responseEntity;
    }

    @Override
    public Iterable<PCRoutes> getPCRoutes() {
        Iterable<PCRoutes> pcRoutes = pcRoutesRepository.findAll();
        return pcRoutes;
    }

    /**
     * Copies source files of the given file records into targetDir under their own names,
     * replacing existing files. The first IOException stops the remaining copies and returns code
     * 1, leaving files already copied in place. Records without names are only listed in the log,
     * and the result is still code 0.
     */
    @Override
    public Result downloadFiles(Integer[] ids, String targetDir) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_GET_LIST_OUT_TPKG_FILES.id(), ShellAction.getExtName(), ShellAction.getVersion());
        List<Integer> errorIds = new ArrayList<>();
        try {
            for (Integer id : ids) {
                TpkgOutFile tpkgOutFile = tpkgOutFileRepo.findById(id);
                TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutFile.getTpkgId());
                if (tpkgOut.getDirName() != null && tpkgOutFile.getFileName() != null) {
                    Path filePath = Path.of(targetDir, tpkgOutFile.getFileName());
                    Files.copy(
                            Path.of(profileService.getStoragePath().toString(), tpkgOut.getDirName(), INCOMING_FILES, tpkgOutFile.getFileName()),
                            filePath,
                            StandardCopyOption.REPLACE_EXISTING
                    );
                } else {
                    errorIds.add(id);
                }
            }

            if (errorIds.isEmpty()) {
                loggerAPIService.endAction(operId, "Выгрузка файлов выполнена успешно.", ActionStates.EXECUTED.Id());
            } else {
                loggerAPIService.endAction(operId, "Слейдующие файлы не были выгружены " + errorIds.toString(), ActionStates.EXECUTED.Id());
            }
        } catch (IOException e) {
            log.error(e.toString());
            return new Result(1, "Ошибка скачивания файла");
        }
        return new Result(0, "Файлы выгружены успешно.");
    }

    /**
     * Delivers envelopes by copying them into a local directory. The trimmed path must be
     * non-empty and exist. Every envelope file is checked to exist before anything is copied, and
     * the database is touched only after all copies succeed. A copy failure partway through leaves
     * earlier copies in the target but no records changed.
     */
    @Override
    public Result sendingViaDisk(List<Integer> ids, String path) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_SEND_TK_DIR.id(), ShellAction.getExtName(), ShellAction.getVersion());
        if (path != null) {
            path = path.trim();
            if (!StringUtils.isEmpty(path) && Files.exists(Path.of(path))) {
                List<TpkgOut> tkList = tpkgOutRepo.findByIds(ids);
                Result existResult = checkTkFileExists(tkList);
                if (existResult.getResultCode() != 0) {
                    loggerAPIService.logEvent(operId, this.getClass().getName(), "Нет файлов ТК:" + existResult.getMessage(), EventStates.ACTION_ERROR.Id());
                    loggerAPIService.endAction(operId, "Отправка через каталог не выполнена. Нет файлов ТК.", ActionStates.ACTION_ERROR.Id());
                    return existResult;
                }
                loggerAPIService.logEvent(operId, this.getClass().getName(), "Проверка наличия файлов ТК", EventStates.EXECUTED.Id());

                Result copyResult = copyTkFiles(tkList, path);
                if (copyResult.getResultCode() != 0) {
                    loggerAPIService.logEvent(operId, this.getClass().getName(), "Ошибка копирования файлов ТК:" + copyResult.getMessage(), EventStates.ACTION_ERROR.Id());
                    loggerAPIService.endAction(operId, "Отправка через каталог не выполнена. Ошибка копирования файлов ТК.", ActionStates.ACTION_ERROR.Id());
                    return copyResult;
                }
                loggerAPIService.logEvent(operId, this.getClass().getName(), "Копирование файлов ТК", EventStates.EXECUTED.Id());

                // Each envelope gets state 2, its own send timestamp and dispatch method 1, and
                // each of its file records is also set to state 2.
                for (TpkgOut tk : tkList) {
                    tk.setStateId(2);
                    tk.setDateSend(LocalDateTime.now());
                    tk.setDispatchMethodId(1);    // Через каталог
                    tpkgOutRepo.update(tk);
                    List<TpkgOutFile> tkFileList = tpkgOutFileRepo.findByTpkgOutId(tk.getId());
                    tkFileList.forEach(o -> {
                        o.setStateId(2);
                        tpkgOutFileRepo.update(o);
                    });
                }
                loggerAPIService.logEvent(operId, this.getClass().getName(), "Обновление данных в БД", EventStates.EXECUTED.Id());

                String msg = "Отправка файлов в каталог на локальном диске выполнена успешно.";
                loggerAPIService.endAction(operId, msg, ActionStates.EXECUTED.Id());
                return new Result(0, msg);
            } else {
                loggerAPIService.endAction(operId, "Директория для отправки ЭД не существует.", ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Директория для отправки ЭД не существует.");
            }
        } else {
            loggerAPIService.endAction(operId, "Директория для отправки ЭД не задана.", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Директория для отправки ЭД не задана.");
        }
    }

    /**
     * Returns envelope files for download. If any selected envelope file is missing on disk, the
     * whole request is answered with 404. Envelopes without a directory or file name are listed as
     * errors, and those with a state outside 1 to 4 are skipped without being included or
     * reported.
     */
    @Override
    public ResponseEntity<Object> downloadOutPackage(List<Integer> ids) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_SEND_TK_DIR.id(), ShellAction.getExtName(), ShellAction.getVersion());

        List<TpkgOut> tkList = tpkgOutRepo.findByIds(ids);
        Result existResult = checkTkFileExists(tkList);
        if (existResult.getResultCode() != 0) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Нет файлов ТК:" + existResult.getMessage(), EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "Выгрузка ТК не выполнена. Нет файлов ТК.", ActionStates.ACTION_ERROR.Id());
            return ResponseEntity.notFound().build();
        }
        int state;
        List<Integer> errorIds = new ArrayList<>();
        List<Path> paths = new ArrayList<>();
        for (Integer id : ids) {
            TpkgOut tpkgOut = tpkgOutRepo.findById(id);
            state = tpkgOut.getStateId();
            // The inner else belongs to the state check and only skips the envelope; the outer
            // else belongs to the name check and records the id as an error.
            if (tpkgOut.getDirName() != null && tpkgOut.getFileName() != null && !tpkgOut.getFileName().isBlank())
                if (state == 1 || state == 2 || state == 3 || state == 4)
                    paths.add(Path.of(profileService.getStoragePath().toString(), tpkgOut.getDirName(), tpkgOut.getFileName()));
                else
                    continue;
            else
                errorIds.add(id);
        }
        ResponseEntity<Object> responseEntity = MyFileUtils.getMultiFiles(paths);
        if (errorIds.isEmpty())
            loggerAPIService.endAction(operId, "Выгрузка исходящих упаковок выполнена успешно.", ActionStates.EXECUTED.Id());
        else
            loggerAPIService.endAction(operId, "Слейдующие упаковки не были выгружены " + errorIds.toString(), ActionStates.EXECUTED.Id());
        return responseEntity;
    }

    /**
     * Collects every missing envelope file into one message. The prefix "Файл(ы) " is 8
     * characters, so a length above 8 means at least one path was appended. The trailing ", " is
     * then cut by two characters before the suffix is added. An empty list, or one with every file
     * present, gives code 0.
     */
    private Result checkTkFileExists(List<TpkgOut> tkList) {
        StringBuilder errorMsg = new StringBuilder("Файл(ы) ");
        for (TpkgOut tk : tkList) {
            Path filePath = Path.of(profileService.getStoragePath().toString(), tk.getDirName(), tk.getFileName());
            if (!Files.exists(filePath)) {
                errorMsg.append(filePath).append(", ");
            }
        }
        if (errorMsg.length() > 8) {
            errorMsg.setLength(errorMsg.length() - 2);
            errorMsg.append(" отсутствуют в рабочем каталоге, пожалуйста удалите записи и переформируйте ТК.");
            return new Result(1, errorMsg.toString());
        } else {
            return new Result(0);
        }
    }

    /**
     * Copies each envelope file into newPath under its own name, replacing any existing file. It
     * stops at the first failure and returns code 1 with that file's path; files copied before it
     * remain in the target.
     */
    private Result copyTkFiles(List<TpkgOut> tkList, String newPath) {
        for (TpkgOut tk : tkList) {
            Path filePath = Path.of(profileService.getStoragePath().toString(), tk.getDirName(), tk.getFileName());
            try {
                Files.copy(filePath, Path.of(newPath, tk.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.error("Ошибка копирования файла " + filePath + " ." + e);
                return new Result(1, "Ошибка копирования файла " + filePath);
            }
        }
        return new Result(0);
    }
}
