/*
 * Backs the user interface for outgoing packages: it lists, counts and fetches them, returns their
 * files and signers, builds the parameter set offered when a package is created, attaches and
 * removes Mchd file pairs on a signature, and edits per-user access lists. Listing methods first
 * call getTpkgOutAccessUserId, whose result (null or a user id) decides whether the repository
 * query is narrowed to one user. Mchd handling works on two stores at once: files under the
 * storage path in the package's directory and rows in tpkgOutSignMchdRepo. Adding writes the files
 * before the row, and deleting removes the files before the row. The class keeps no mutable state
 * of its own beyond the injected collaborators.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.exception.MCHDException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToDirException;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.report.RepAttach;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutAccess;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutOpt;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutOptsEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSignMchd;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.PackageParamsDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.TpkgOutDto;
import ru.ixravik.uc.uccontainer.model.dto.TpkgOutFileDto;
import ru.ixravik.uc.uccontainer.model.dto.UserAccessTpkgOutDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.SignaturaKeyDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiFilters;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepAttachRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutAccessRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutOptRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignMchdRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSrcRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutStateRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutTypeRepo;
import ru.ixravik.uc.uccontainer.repo.tpkg.TpkgOutUiRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.web.SkziAdapterService;

@Service
public class TpkgOutUiServiceImpl implements TpkgOutUiService {
    /**
     * Shared by all instances. Messages at debug level trace begin/end and timings of the list
     * queries.
     */
    private static final Logger log = LoggerFactory.getLogger(TpkgOutUiServiceImpl.class);

    private final TpkgOutUiRepo tpkgOutUiRepo;
    private final AppSettingsService appSettingsService;
    private final DeltaSecurityService deltaSecurityService;
    private final ProfileDBService profileDBService;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final LoggerAPIService loggerAPIService;
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutSignRepo tpkgOutSignRepo;
    private final TpkgOutSignMchdRepo tpkgOutSignMchdRepo;
    private final RepAttachRepository repAttachRepository;
    private final SkziAdapterService skziAdapterService;
    private final TpkgOutOptRepo tpkgOutOptRepo;
    private final ReportRepository reportRepo;
    private final TpkgOutTypeRepo tpkgOutTypeRepo;
    private final TpkgOutSrcRepo tpkgOutSrcRepo;
    private final TpkgOutStateRepo tpkgOutStateRepo;
    private final DeltaUsersRepository deltaUsersRepository;
    private final TpkgOutAccessRepository tpkgOutAccessRepository;
    private final ConfigProperties configProperties;
    private final DeltaSecurityConfig deltaSecurityConfig;

    /**
     * Every collaborator comes in through this constructor and is kept in a final field, so the
     * bean has no setters and no later reassignment.
     */
    @Autowired
    public TpkgOutUiServiceImpl(TpkgOutUiRepo tpkgOutUiRepo, AppSettingsService appSettingsService, DeltaSecurityService deltaSecurityService, ProfileDBService profileDBService, TpkgOutFileRepo tpkgOutFileRepo, LoggerAPIService loggerAPIService, TpkgOutRepo tpkgOutRepo, TpkgOutSignRepo tpkgOutSignRepo, TpkgOutSignMchdRepo tpkgOutSignMchdRepo, RepAttachRepository repAttachRepository, SkziAdapterService skziAdapterService, TpkgOutOptRepo tpkgOutOptRepo, ReportRepository reportRepo, TpkgOutTypeRepo tpkgOutTypeRepo, TpkgOutSrcRepo tpkgOutSrcRepo, TpkgOutStateRepo tpkgOutStateRepo, DeltaUsersRepository deltaUsersRepository, TpkgOutAccessRepository tpkgOutAccessRepository, ConfigProperties configProperties, DeltaSecurityConfig deltaSecurityConfig) {
        this.tpkgOutUiRepo = tpkgOutUiRepo;
        this.appSettingsService = appSettingsService;
        this.deltaSecurityService = deltaSecurityService;
        this.profileDBService = profileDBService;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.loggerAPIService = loggerAPIService;
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutSignRepo = tpkgOutSignRepo;
        this.tpkgOutSignMchdRepo = tpkgOutSignMchdRepo;
        this.repAttachRepository = repAttachRepository;
        this.skziAdapterService = skziAdapterService;
        this.tpkgOutOptRepo = tpkgOutOptRepo;
        this.reportRepo = reportRepo;
        this.tpkgOutTypeRepo = tpkgOutTypeRepo;
        this.tpkgOutSrcRepo = tpkgOutSrcRepo;
        this.tpkgOutStateRepo = tpkgOutStateRepo;
        this.deltaUsersRepository = deltaUsersRepository;
        this.tpkgOutAccessRepository = tpkgOutAccessRepository;
        this.configProperties = configProperties;
        this.deltaSecurityConfig = deltaSecurityConfig;
    }

    /**
     * Returns result code 0 even when the list is empty. A null user id means unfiltered data.
     * With a user id, the repository narrows the list to that user, and packages the user may only
     * sign are then merged in.
     */
    @Override
    public Result getTransportEnvelopes(String name, String[] plugins, LocalDateTime dateCreate, String[] packageTypes, String[] states,
                                        Integer pageSize, Integer pageIndex) {
        log.debug("begin getTransportEnvelopes");
        long startAt = System.currentTimeMillis();
        // Resolved before the query because the same value both filters the query and switches on
        // the sign-only merge below.
        Long userId = getTpkgOutAccessUserId();
        List<TpkgOutDto> list = tpkgOutUiRepo.findByParams(userId, name, plugins, dateCreate,
                packageTypes, states, pageSize, pageIndex);

        // Skipped for unfiltered users: they already see every row, so there is nothing extra to
        // add.
        if (userId != null) {
            list = appendTpkgOutDtoForSignOnly(list, userId);
        }

        // Elapsed time is wall-clock milliseconds around the whole call, including the sign-only
        // merge.
        log.debug("end getTransportEnvelopes: {}, time: {}ms", list == null ? "null" : list.size(),
                System.currentTimeMillis() - startAt);

        return new Result(0, "", list);
    }

    /**
     * Yields null when access checking is off, or when the user passes hasAIBAccess. In either
     * case callers read everything. Only otherwise does it return the current user's id, which may
     * create that user record through getCurrentDeltaUserWCreate.
     */
    private Long getTpkgOutAccessUserId() {
        Long tpkgAccessUserId = null;
        if (appSettingsService.isAccessCheckingEnabled()) {
            log.debug("isAccessCheckingEnabled");
            if (deltaSecurityService.hasAIBAccess()) {
                log.debug("user have roles to get all data from table tpkg_out");
            } else {
                DeltaUsers currentDeltaUser = profileDBService.getCurrentDeltaUserWCreate();
                tpkgAccessUserId = currentDeltaUser.getId();
                log.debug("current userId:{}", tpkgAccessUserId);
            }
        }
        return tpkgAccessUserId;
    }

    /**
     * Добавляет в список упаковки, доступные пользователю только для подписи
     */
    private List<TpkgOutDto> appendTpkgOutDtoForSignOnly(List<TpkgOutDto> list, Long userId) {
        // tpkgIds holds ids already on the page, needAdd holds sign-only packages not yet present,
        // and newList holds the merged output.
        List<Integer> tpkgIds = new ArrayList<>();
        List<TpkgOutDto> needAdd = new ArrayList<>();
        List<TpkgOutDto> newList = new ArrayList<>();

        // Fetched without paging or filters, so every sign-only package of the user is a candidate
        // for every page.
        List<TpkgOutDto> listForSign = tpkgOutUiRepo.findForSignOnly(userId);
        // Ids already shown are collected so a package the user can fully access is not repeated
        // as sign-only.
        list.forEach(tpkgOutDto -> tpkgIds.add(tpkgOutDto.getId()));
        listForSign.forEach(tpkgOutDto -> {
            if (!tpkgIds.contains(tpkgOutDto.getId())) {
                // The flag lets the UI tell these added rows apart from ones the user fully owns.
                tpkgOutDto.setAccessForSignOnly(true);
                needAdd.add(tpkgOutDto);
            }
        });

        // Merges by creation date, newest first, walking both lists once. Example: page dates 10,
        // 8, 5 and extras 9, 3 give 10, 9, 8, 5, 3. The 9 is placed before 8 because it is after
        // 8. The 3 is never after any page date, so it lands at the end.
        if (!needAdd.isEmpty()) {
            int i = 0;
            TpkgOutDto tpkgOutDtoPlus = needAdd.get(0);
            // аккуратно добавим запись в отсортрованный список так, чтобы сохранить сортировку (если это возможно сделать)
            for (TpkgOutDto tpkgOutDto : list) {
                // Inner while, not if, so several extras newer than the same page row are all
                // placed before it. The order among extras stays as findForSignOnly returned them.
                while (tpkgOutDtoPlus != null && tpkgOutDtoPlus.getDateCreate().isAfter(tpkgOutDto.getDateCreate())) {
                    newList.add(tpkgOutDtoPlus);
                    i++;
                    // Advances to the next extra, or sets null once all are used, which ends any
                    // further insertions.
                    if (needAdd.size() > i) {
                        tpkgOutDtoPlus = needAdd.get(i);
                    } else {
                        tpkgOutDtoPlus = null;
                    }
                }
                newList.add(tpkgOutDto);
            }
            // Extras older than every page row are appended: first the one in hand, then the rest
            // after index i. subList(i + 1, size) is empty when it was the last one.
            if (tpkgOutDtoPlus != null) {
                newList.add(tpkgOutDtoPlus);
                newList.addAll(needAdd.subList(i + 1, needAdd.size()));
            }

            return newList;
        } else {
            // With nothing to add, the original list object is returned unchanged.
            return list;
        }
    }

    @Override
    public Result getTransportEnvelopesCount(String name, String[] plugins, LocalDateTime dateCreate, String[] packageTypes,
                                             String[] states) {

        // Uses the same access user id as the list call, but counts only what findByParamsCount
        // returns for these filters.
        return new Result(0, "",
                tpkgOutUiRepo.findByParamsCount(getTpkgOutAccessUserId(), name, plugins, dateCreate,
                        packageTypes, states));
    }

    /**
     * Wraps the lookup in a logged action. A found package ends the action as EXECUTED with code
     * 0, and a missing one ends it as ACTION_ERROR with code 1.
     */
    @Override
    public Result getTransportEnvelope(Integer tpkgId) {
        log.debug("begin getTransportEnvelope by id {}", tpkgId);
        long operId = loggerAPIService.beginAction(ShellAction.SHL_GET_TPKG_OUT.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        TpkgOutDto tpkgOutDto = tpkgOutUiRepo.getById(tpkgId);
        log.debug("end getTransportEnvelope: {}", tpkgOutDto);
        if (tpkgOutDto != null) {
            loggerAPIService.endAction(operId, "Получен исходящий транспортный пакет " + tpkgId,
                    ActionStates.EXECUTED.Id());
            return new Result(0, "Получен исходящей транспортный пакет", tpkgOutDto);
        } else {
            loggerAPIService.endAction(operId, "Не найден исходящий транспортный пакет " + tpkgId,
                    ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Не найден исходящей транспортный пакет");
        }
    }

    /**
     * The package is looked up first, so an unknown id yields code 1 and a message instead of an
     * empty page of files.
     */
    @Override
    public Result getTransportEnvelopeFiles(Integer tpkgId, Integer pageSize, Integer pageIndex) {
        TpkgOutDto tpkgOut = tpkgOutUiRepo.getById(tpkgId);
        if (tpkgOut != null) {
            List<TpkgOutFileDto> dtos = tpkgOutFileRepo.findByParams(tpkgId, pageSize, pageIndex);
            return new Result(0, "", dtos);
        } else {
            return new Result(1, "Упаковка не найдена с идентификатором " + tpkgId);
        }
    }

    @Override
    public Result getTransportEnvelopeFilesCount(Integer tpkgId) {
        // No existence check here: an unknown package id is passed straight to the count query.
        return new Result(0, "", tpkgOutFileRepo.findByParamsCount(tpkgId));
    }

    /**
     * Builds the options for the package-creation dialog. A null type or type 1 adds the system
     * signing keys and a tome size. An explicit type 1 also narrows options when any report has
     * attachments and logs a native-library check. Type 2 only logs whether cabinet parameters are
     * set. Any other type gets just the common lists.
     */
    @Override
    public Result checkParameters(Integer[] ids, Integer packageTypeId) {
        List<SignaturaKeyDto> signaturaKeyDtos = new ArrayList<>();
        String tomeSize = null;
        List<TpkgOutOpt> tpkgOutOpts = tpkgOutOptRepo.findAll();
        // The null test comes first so the Integer is never unboxed while null. That is also why
        // the type 2 branch below can compare directly.
        if (null == packageTypeId || packageTypeId == 1) {
            tomeSize = getTkTomeSize();
            List<SignaturaKeyDto> systemKeys = skziAdapterService.getAllSinaturaSystemKeysDto();
            signaturaKeyDtos.addAll(systemKeys);
            // A null type returns keys and tome size but skips the attachment rule and the action
            // log.
            if (packageTypeId != null) {
                if (attachmentsExists(ids)) {
                    //если хоть одно из переданных id отчетов имеет вложения, оставляем в списке параметров упаковок единственную опцию (одним файлом)
                    TpkgOutOptsEnum intoOneFile = TpkgOutOptsEnum.INTO_ONE_FILE;
                    TpkgOutOpt option =
                            new TpkgOutOpt(intoOneFile.getId(), intoOneFile.getCode(), intoOneFile.getName());
                    // The full option list from the repository is replaced by a single
                    // INTO_ONE_FILE option built from the enum, so the dialog cannot offer any
                    // other way of packing.
                    tpkgOutOpts = new ArrayList<>();
                    tpkgOutOpts.add(option);
                }
                //собственно проверка на важный подключаемый файл
                writeCheckParamsActionLog();
            }
        } else if(packageTypeId == 2) {
            long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TK.id(),
                    "Получение набора параметров для упаковки отчета в ТА ЛК.", ShellAction.getExtName(),
                    ShellAction.getVersion());
            String msg = "Набор параметров для упаковки отчета в ТА ЛК успешно получен.";
            // The result only chooses the logged state and message. Nothing from it goes into the
            // returned dto, and a failure still returns code 0.
            Result getCabintetParamsResult = profileDBService.getCabinetParamsOrOrganizationOrCommon();
            if(getCabintetParamsResult.getResultCode() == 0) {
                loggerAPIService.endAction(operId, msg, ActionStates.EXECUTED.Id());
            } else {
                msg = "Не заданы параметры подключения к Личному Кабинету";
                loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id());
            }
        }

        // Package types come from findAllExceptTk, while options, sources and states are complete
        // lists (options possibly narrowed above). tomeSize stays null unless the type was null or
        // 1.
        PackageParamsDto dto = PackageParamsDto.builder()
                .signaturaKeys(signaturaKeyDtos)
                .packageOptions(tpkgOutOpts)
                .packageTypes(tpkgOutTypeRepo.findAllExceptTk())
                .reportSources(tpkgOutSrcRepo.findAll())
                .transportPackageStates(tpkgOutStateRepo.findAll())
                .tomeSize(tomeSize)
                .enableConveyor("yes".equalsIgnoreCase(configProperties.getEnableConveyor())
                || "1".equals(configProperties.getEnableConveyor()))
                .build();

        return new Result(0, "Параметры для создания упаковки.", dto);
    }

    /**
     * True when at least one given report id exists and has at least one attachment. A null array,
     * unknown ids and reports without attachments all count as none.
     */
    private boolean attachmentsExists(Integer[] ids) {
        log.info("Проверка наличия файлов прикреплений в отчетах.");
        int attachmentsExistsCount = 0;
        if (ids != null) {
            for (Integer id : ids) {
                // Report ids arrive as Integer but the repository key is long, hence the widening.
                // A missing report is skipped rather than failing the check.
                Report foundReport = reportRepo.findById(id.longValue()).orElse(null);
                if (foundReport != null) {
                    List<RepAttach> attaches = repAttachRepository.findRepAttachesByReport(foundReport);
                    if (!attaches.isEmpty()) {
                        attachmentsExistsCount++;
                    }
                }
            }
        }
        return attachmentsExistsCount > 0;
    }

    /**
     * Opens and closes one logged action. It ends in WARNING when separated adapters are not used
     * and the native library file for the detected OS is absent. Otherwise it ends in EXECUTED,
     * including on operating systems that match neither branch.
     */
    private void writeCheckParamsActionLog() {
        // Lower-cased so that names such as "Windows" or "Linux" match the "win", "nux" and
        // similar fragments below.
        String os = System.getProperty("os.name").toLowerCase();
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TK.id(),
                "Получение набора параметров для упаковки отчета в транспортный конверт.", ShellAction.getExtName(),
                ShellAction.getVersion());

        // The Windows branch is tested first, so a name containing "win" never reaches the
        // Unix-like check.
        if (!appSettingsService.isUseSeparatedSkziAdapters() && os.contains("win") && !Files.exists(Paths.get("C:/Windows/System32/spki1jni.dll"))) {
            String msg = "Отсутствует Java API СКАД Сигнатура для ОС Windows (/Windows/System32/spki1jni.dll)." +
                    "Необходимо установить ПО СКАД Сигнатура: Java API.";
            loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id());
        } else if (!appSettingsService.isUseSeparatedSkziAdapters() && (os.contains("nix") || os.contains("nux") || os.contains("aix"))
                && !Files.exists(Paths.get("/opt/Validata/VDCSP/lib/amd64/libspki1jni.so"))) {
            String msg = "Отсутствует Java API СКАД Сигнатура для ОС Linux (/opt/Validata/VDCSP/lib/amd64/libspki1jni.so)." +
                    "Необходимо установить ПО СКАД Сигнатура: Java API.";
            loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id());
        } else {
            loggerAPIService.endAction(operId, "Набор параметров для упаковки отчета в транспортный конверт успешно получен.",
                    ActionStates.EXECUTED.Id());
        }
    }

    /**
     * Returns a fixed string that is passed unchanged into PackageParamsDto.tomeSize.
     */
    private String getTkTomeSize() {
        return "20";
    }

    @Override
    public Result getTpkgOutSigners(Integer tpkgId) {
        log.debug("begin getTpkgOutSigners {}", tpkgId);

        // Ordered by id, so signers come back in the order their rows were created.
        List<TpkgOutSign> signers = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgId);

        log.debug("end getTransportEnvelopeSigners {}", signers);

        // The message carries the signer count and treats a null list as zero.
        return new Result(0, "подписантов:" + (signers != null ? signers.size() : 0), signers);
    }

    /**
     * Attaches Mchd files to one signature of a package in state NEED_SIGN or NEED_ENCRYPT. A
     * first pass rejects unsafe names and flags duplicates, and the rest go into a map keyed by
     * lower-cased name. A second pass saves each accepted .xml together with its ".sig" partner
     * and records them as one row. The result is code 1 if any error occurred, 2 if only warnings,
     * and 0 otherwise.
     */
    @Override
    public Result addMchds(Long tpkgSignId, MultipartFile[] multipartFiles) {
        log.debug("start add mchds to tpkgOutSig");
        Optional<TpkgOutSign> tpkgOutSignOptional = tpkgOutSignRepo.findById(tpkgSignId);
        StringBuilder errors = new StringBuilder();
        StringBuilder warnings = new StringBuilder();
        if (tpkgOutSignOptional.isPresent()) {
            // The package is reached through the signature's tpkgOutId. Its directory name
            // together with the storage path gives where files are written.
            TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutSignOptional.get().getTpkgOutId());
            if (tpkgOut == null) {
                log.error("Exception while get TpkgOut, not found TpkgOut:" + tpkgOutSignOptional.get().getTpkgOutId());
                errors.append("Ошибка при получении исходящей упаковки данной подписи.");
            } else {
                if (tpkgOut.getStateId() != null &&
                        (TpkgOutStateEnum.NEED_SIGN.getId().equals(tpkgOut.getStateId()) ||
                                TpkgOutStateEnum.NEED_ENCRYPT.getId().equals(tpkgOut.getStateId()))) {
                    // Signatures of the whole package are loaded, not only this one, so a name
                    // already used on any signature of the package counts as a duplicate.
                    List<TpkgOutSign> tpkgOutAllSigns = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
                    Path dirPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
                    Map<String, MultipartFile> stringMultipartFileMap = new HashMap<>();
                    for (MultipartFile multipartFile : multipartFiles) {
                        // Reset for every upload. Once set, it keeps the file out of the map, so
                        // it is never saved.
                        boolean duble = false;
                        // Names that resolve outside the package directory, or to the directory
                        // itself, are refused and the file is skipped with an error.
                        if (multipartFile.getOriginalFilename() != null &&
                                !isFileNameInsideDir(dirPath, multipartFile.getOriginalFilename())) {
                            log.error("File name not acceptable for tpkgOut dir: {}", multipartFile.getOriginalFilename());
                            errors.append("Недопустимое имя файла ").append(multipartFile.getOriginalFilename()).append(";");
                            continue;
                        }
                        File fileInTpkgOut = Path.of(dirPath.toString(), multipartFile.getOriginalFilename()).toFile();
                        // A file already on disk under that name is a duplicate, and existing Mchd
                        // rows are then not checked.
                        if (fileInTpkgOut.exists()) {
                            warnings.append(" Дублирование ").append(multipartFile.getOriginalFilename()).append(";");
                            duble = true;
                        } else {
                            for (TpkgOutSign tpkgOutAllSign : tpkgOutAllSigns) {
                                for (TpkgOutSignMchd tpkgOutSignMchd : tpkgOutAllSign.getTpkgOutSignMchds()) {
                                    // The comparison ignores case and matches both the Mchd file
                                    // name and its signature file name, so "A.XML" clashes with a
                                    // stored "a.xml".
                                    if (tpkgOutSignMchd.getFileName().equalsIgnoreCase(multipartFile.getOriginalFilename()) ||
                                            tpkgOutSignMchd.getSigFileName().equalsIgnoreCase(multipartFile.getOriginalFilename())) {
                                        warnings.append(" Дублирование ").append(multipartFile.getOriginalFilename()).append(";");
                                        duble = true;
                                    }
                                }
                            }
                        }
                        if (!duble && multipartFile.getOriginalFilename() != null) {
                            // Keys are lower-cased so pairing ignores case. For example, "Doc.XML"
                            // and "doc.xml.SIG" become "doc.xml" and "doc.xml.sig" and still form
                            // a pair.
                            stringMultipartFileMap.put(multipartFile.getOriginalFilename().toLowerCase(), multipartFile);
                        }
                    }
                    // Walks the original array, so only accepted .xml files start a save. A ".sig"
                    // upload is saved only as the partner of such a file, and one without an .xml
                    // partner is dropped without a message.
                    for (MultipartFile multipartFile : multipartFiles) {
                        if (multipartFile.getOriginalFilename() != null &&
                                multipartFile.getOriginalFilename().toLowerCase().endsWith(".xml") &&
                                stringMultipartFileMap.containsKey(multipartFile.getOriginalFilename().toLowerCase())) {
                            log.debug("mchd fileName:{}", multipartFile.getOriginalFilename());
                            String mchdFileName = multipartFile.getOriginalFilename();
                            // The partner key is the whole lower-cased xml name plus ".sig". For
                            // "a.xml" it is "a.xml.sig", not "a.sig".
                            String keyMchdSigFileName = mchdFileName.toLowerCase() + ".sig";
                            if (stringMultipartFileMap.containsKey(keyMchdSigFileName)) {
                                MultipartFile mchdSigMultipartFile = stringMultipartFileMap.get(keyMchdSigFileName);
                                String mchdSigFileName = mchdSigMultipartFile.getOriginalFilename();
                                try {
                                    // Both files are written before the row is saved, so a failed
                                    // write leaves no row pointing at missing files.
                                    MyFileUtils.saveMultipartFilesToDir(new MultipartFile[]{multipartFile,
                                            mchdSigMultipartFile}, dirPath);
                                    // The row keeps the uploaded names in their original case.
                                    // Deletion later rebuilds the file paths from these names.
                                    TpkgOutSignMchd tpkgOutSignMchd = TpkgOutSignMchd.builder()
                                            .tpkgOutSign(tpkgOutSignOptional.get())
                                            .fileName(mchdFileName)
                                            .sigFileName(mchdSigFileName)
                                            .build();
                                    tpkgOutSignMchdRepo.save(tpkgOutSignMchd);
                                    log.debug("saved mchd id:{}", tpkgOutSignMchd.getId());
                                } catch (SaveMultipartFilesToDirException e) {
                                    // The exception text is added to errors, and the loop goes on
                                    // with the next pair.
                                    errors.append(e);
                                }
                            } else {
                                log.warn("No sig for MCHD file {}", mchdFileName);
                                warnings.append("Отсутствует подпись файла МЧД:").append(mchdFileName);
                            }
                        }
                    }
                } else {
                    log.error("TpkgOut state {} not acceptable for add mchd", tpkgOut.getStateId());
                    errors.append("Статус ").append(tpkgOut.getStateId())
                            .append(" упаковки ").append(tpkgOut.getId())
                            .append(" не предполагает добавления МЧД.");
                }
            }
        } else {
            errors.append("Не найдена подпись id:").append(tpkgSignId).append(" исходящей упаковки;");
        }

        // Errors outrank warnings in the result code. Pairs saved earlier in the same call stay
        // saved even when code 1 is returned.
        if (errors.length() > 0) {
            return new Result(1, errors.toString());
        } else {
            if (warnings.length() > 0) {
                return new Result(2, warnings.toString());
            } else {
                return new Result(0, "МЧД добавлены.");
            }
        }
    }

    /**
     * Normalises the joined path and requires it to stay under the directory. "../x.xml" leaves
     * the base, so it gives false. "." or "" resolve to the base itself, so they also give false.
     * "sub/../a.xml" becomes base/a.xml and gives true. An absolute name replaces the base on
     * resolve and passes only if it happens to lie under it.
     */
    private static boolean isFileNameInsideDir(Path dirPath, String fileName) {
        Path base = dirPath.toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Handles each id on its own: the files are removed first, then the row. A failure on one id
     * adds its message and moves on, so the other ids are still processed. A null array returns
     * code 1 without touching anything.
     */
    @Override
    public Result deleteMchds(Long[] mchdIds) {
        StringBuilder errors = new StringBuilder();
        if (mchdIds != null) {
            for (Long mchdId : mchdIds) {
                Optional<TpkgOutSignMchd> optional = tpkgOutSignMchdRepo.findById(mchdId);
                if (optional.isPresent()) {
                    try {
                        // If file removal throws, deleteById is skipped for that id, so the row
                        // remains and the deletion can be tried again.
                        deleteMchdFromDisk(optional.get());
                        tpkgOutSignMchdRepo.deleteById(mchdId);
                        log.debug("deleted MCHD:{}", mchdId);
                    } catch (Exception e) {
                        errors.append(e.getMessage());
                    }
                } else {
                    log.warn("MCHD {} not found in DB", mchdId);
                    errors.append("МЧД ").append(mchdId).append(" не найдена;");
                }
            }
        } else {
            errors.append("Не задан список идентификаторов МЧД");
        }
        if (errors.length() > 0) {
            return new Result(1, errors.toString());
        } else {
            return new Result(0, "МЧД удалены");
        }
    }

    /**
     * Rebuilds both paths from the package directory and the stored names. A file that is already
     * gone is only logged. Any other I/O failure becomes an MCHDException, and a failure on the
     * first file means the signature file is not attempted.
     */
    private void deleteMchdFromDisk(TpkgOutSignMchd tpkgOutSignMchd) throws MCHDException {
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutSignMchd.getTpkgOutSign().getTpkgOutId());
        if (tpkgOut == null) {
            log.error("Exception while get TpkgOut, not found TpkgOut:" + tpkgOutSignMchd.getTpkgOutSign().getTpkgOutId());
            throw new MCHDException("Ошибка при получении исходящей упаковки данной МЧД.");
        } else {
            Path dirPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
            Path mchdFilePath = Path.of(dirPath.toString(), tpkgOutSignMchd.getFileName());
            Path mchdSigFilePath = Path.of(dirPath.toString(), tpkgOutSignMchd.getSigFileName());
            try {
                Files.delete(mchdFilePath);
                log.debug("deleted file:{}", mchdFilePath);
            } catch (NoSuchFileException e) {
                log.warn("No file found:{}", mchdFilePath);
            } catch (IOException e) {
                log.error("IOException while delete file: " + mchdFilePath, e);
                throw new MCHDException("Ошибка при удалении файла МЧД в файловой системе " + mchdFilePath, e);
            }

            try {
                Files.delete(mchdSigFilePath);
                log.debug("deleted file:{}", mchdSigFilePath);
            } catch (NoSuchFileException e) {
                log.warn("Ошибка при удалении файла подписи МЧД в файловой системе, файла уже нет", e);
            } catch (IOException e) {
                log.error("IOException while delete file: " + mchdSigFilePath, e);
                throw new MCHDException("Ошибка при удалении файла подписи МЧД в файловой системе " + mchdSigFilePath, e);
            }
        }
    }

    /**
     * Returns one entry per active user other than the technical user, ordered by uid, each
     * flagged with whether an access row exists for this package. One existence query runs per
     * user.
     */
    @Override
    public List<UserAccessTpkgOutDto> getUsersAccessToTpkgOut(Integer tpkgOutId) {

        Iterable<DeltaUsers> allUsers;
        // The user set depends on the authentication mode: OAUTH2 reads the "Net" user query, and
        // every other mode reads the "NoNet" one.
        if (deltaSecurityConfig.getAuthentication() == DeltaSecurityConfig.DELTA_AUTHENTICATION_TYPE.OAUTH2) {
            allUsers = deltaUsersRepository.findAllActiveNetOrderByUidAscExcludeTechUser();
        } else {
            allUsers = deltaUsersRepository.findAllActiveNoNetOrderByUidAscExcludeTechUser();
        }

        List<UserAccessTpkgOutDto> userAccessTpkgOutDtos = new ArrayList<>();
        for (DeltaUsers user : allUsers) {

            UserAccessTpkgOutDto userAccessTpkgOutDto = new UserAccessTpkgOutDto();
            userAccessTpkgOutDto.setUserId(user.getId());
            userAccessTpkgOutDto.setUserName(user.getUid());
            userAccessTpkgOutDto.setAccess(tpkgOutAccessRepository.existsByTpkgOutIdAndUserId(tpkgOutId, user.getId()));

            userAccessTpkgOutDtos.add(userAccessTpkgOutDto);
        }

        return userAccessTpkgOutDtos;
    }

    /**
     * Applies an access list to one package. The caller must pass hasAIBAccess or already hold
     * access to the package. Entries with access true get a row if none exists, and entries with
     * false lose theirs. Problems with single entries are collected, and the rest are still
     * applied.
     */
    @Override
    public Result updateUsersAccessToTpkgOut(Integer tpkgOutId, List<UserAccessTpkgOutDto> userAccessTpkgOutDtos) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_TPKG_OUT_UPDATE_ACCESS.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        // Permission is checked by the current user's uid, while the edits below match rows by
        // user id.
        if (!deltaSecurityService.hasAIBAccess() &&
                !tpkgOutAccessRepository.existsByTpkgOutIdAndUserUid(tpkgOutId, profileDBService.getCurrentDeltaUserWCreate().getUid())) {
            String msg = "Пользователь " + profileDBService.getCurrentDeltaUserWCreate().getUid()
                    + " не имеет права на добавление/удаление доступа к данной упаковке";
            log.info(msg);
            loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id(), true);
            return new Result(1, msg);
        }

        StringBuilder error = new StringBuilder();
        for (UserAccessTpkgOutDto accessTpkgOutDto : userAccessTpkgOutDtos) {
            if (accessTpkgOutDto.isAccess()) {
                // An existing row is left as is, so granting twice creates no duplicate.
                if (!tpkgOutAccessRepository.existsByTpkgOutIdAndUserId(tpkgOutId, accessTpkgOutDto.getUserId())) {
                    // The package is looked up again for each user that needs a new row. A missing
                    // package or user adds an error message and skips only that entry.
                    TpkgOut report = tpkgOutRepo.findById(tpkgOutId);
                    if (report == null) {
                        error.append("Добавление доступа пользователю ")
                                .append(accessTpkgOutDto.getUserName())
                                .append(". Не найдена упаковка tpkgOutId=")
                                .append(tpkgOutId).append(". ");
                    } else {
                        Optional<DeltaUsers> userOpt = deltaUsersRepository.findById(accessTpkgOutDto.getUserId());
                        if (userOpt.isEmpty()) {
                            error.append("Добавление доступа пользователю ").append(accessTpkgOutDto.getUserName())
                                    .append(" на упаковку tpkgOutId=").append(tpkgOutId)
                                    .append(". Не найден пользователь userId=")
                                    .append(accessTpkgOutDto.getUserId()).append(". ");
                        } else {
                            TpkgOutAccess tpkgAccess = new TpkgOutAccess(report, userOpt.get());
                            tpkgOutAccessRepository.save(tpkgAccess);
                        }
                    }
                }
            } else {
                // Revoking access that was never granted finds nothing and does nothing.
                Optional<TpkgOutAccess> repAccess = tpkgOutAccessRepository.findByTpkgOutIdAndUserId(tpkgOutId,
                        accessTpkgOutDto.getUserId());
                repAccess.ifPresent(tpkgOutAccessRepository::delete);
            }
        }
        // Any collected error turns the whole call into code 1, even though earlier changes in the
        // loop have already been saved.
        if (error.length() > 0) {
            log.error(error.toString());
            loggerAPIService.endAction(operId, error.toString(), ActionStates.ACTION_ERROR.Id(), true);
            return new Result(1, error.toString());
        } else {
            String msg = "Выполнено изменение списка доступа к исходящей упаковке ID=" + tpkgOutId;
            log.info(msg);
            loggerAPIService.endAction(operId, msg, ActionStates.EXECUTED.Id(), true);
            return new Result(0, msg);
        }
    }

    @Override
    public String seekByReport(Long reportId) throws NotFoundException {
        // Passes through the guid the repository finds for the report and adds no handling of its
        // own.
        return tpkgOutRepo.findGuidByReportId(reportId);
    }

    /**
     * Фильтрация данных по роли пользователя нужна, когда проверка доступа включена и у пользователя нет прав администратора АИБ
     * @return true - если нужно фильтровать по роли пользователя
     */
    private boolean isNeedFilterByUserRole() {
        // Uses hasAdminAIBAccess, a different check from the hasAIBAccess used by the list and
        // access methods.
        return (appSettingsService.isAccessCheckingEnabled() && !deltaSecurityService.hasAdminAIBAccess());
    }

    /**
     * Collects five lists of distinct values, one per UI filter key. The role flag is computed
     * once and passed to each query, so all lists follow the same rule.
     */
    @Override
    public Result getFilters(boolean archived) {
        UiFilters uiFilters = new UiFilters();

        Map<String, List<String>> lists = new HashMap<>();
        boolean isNeedFilterByUserRole = isNeedFilterByUserRole();
        lists.put("outboxTransportPackageStatus", tpkgOutUiRepo.getDistinctStateName(archived, isNeedFilterByUserRole));
        lists.put("dispatchMethod", tpkgOutUiRepo.getDistinctDispatchMethodName(archived, isNeedFilterByUserRole));
        lists.put("packageType", tpkgOutUiRepo.getDistinctPackageTypeName(archived, isNeedFilterByUserRole));
        lists.put("pcRoute", tpkgOutUiRepo.getDistinctPcRouteName(archived, isNeedFilterByUserRole));
        lists.put("pluginNameRus", tpkgOutUiRepo.getDistinctPluginNameRus(archived, isNeedFilterByUserRole));
        uiFilters.setLists(lists);

        log.debug("getFilters data selected");

        return new Result(0, "данные получены", uiFilters);
    }

    @Override
    public Result getTpkgOutDtoList(Long skip, Long take, UiParams uiParams, boolean archived) {
        // Paging (skip/take), the UI filters and the archive flag are all applied by the
        // repository. A null list is reported as zero in the log.
        List<TpkgOutDto> list = tpkgOutUiRepo.getTpkgOutDtoList(skip, take, uiParams, archived);
        log.debug("ui getTpkgOutList data selected, number of tpkgOut:{}", list == null ? 0 : list.size());
        return new Result(0, "", list);
    }

    @Override
    public Number getCountTpkgOut(UiParams uiParams, boolean archived) {
        // Counts with the same UiParams and archive flag as getTpkgOutDtoList so page totals
        // match, and returns the repository's Number unchanged.
        Number count = tpkgOutUiRepo.getCountTpkgOutDto(uiParams, archived);
        log.debug("ui getCountTpkgOut data selected, number of tpkgOut:{}", count);
        return count;
    }
}
