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
import ru.ixravik.uc.uccontainer.service.tpkg.SignOptionService;
import ru.ixravik.uc.uccontainer.service.tpkg.TALKSignService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageOutService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

@Service
public class PrepareTaLkServiceImpl implements PrepareTaLkService {

    private final static Logger log = LoggerFactory.getLogger(PrepareTaLkServiceImpl.class);

    private static final String EXTENSION_ARCH = ".zip";
    private static final String OKO_PLUGIN_ID = "325476";
    private static final String PPED_PLUGIN_ID = "10819";
    private static final String CONVEYOR_PLUGIN_ID = "140114";

    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final TpkgOutSignRepo tpkgOutSignRepo;
    private final SignTypeRoleRepo signTypeRoleRepo;
    private final ReportRepository reportRepository;
    private final PluginsRegister pluginsRegister;
    private final LoggerAPIService loggerAPIService;
    private final ProfileDBService profileDBService;
    private final ProfileService profileService;
    private final ReportReestrAPIService reportReestrAPIService;
    private final TALKSignService talkSignService;
    private final SignOptionService signOptionService;
    private final TransportPackageOutService transportPackageOutService;
    private final MassMailNotificationService massMailNotificationService;
    private final ConfigProperties configProperties;
    private final PrepareTaLkConveyorService prepareTaLkConveyorService;
    private final AppSettingsService appSettingsService;

    @Autowired
    public PrepareTaLkServiceImpl(TpkgOutRepo tpkgOutRepo, TpkgOutFileRepo tpkgOutFileRepo,
                                  TpkgOutSignRepo tpkgOutSignRepo, SignTypeRoleRepo signTypeRoleRepo,
                                  ReportRepository reportRepository, PluginsRegister pluginsRegister,
                                  LoggerAPIService loggerAPIService, ProfileDBService profileDBService,
                                  ProfileService profileService, ReportReestrAPIService reportReestrAPIService,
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
        // Every return below must close this action with operId through endAction, or the journal
        // entry stays open.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DISK.id()
                , ShellAction.getExtName()
                , ShellAction.getVersion());

        List<Path> pathList;
        // массив из boolean переводим в list
        List<Boolean> attorneysList = new ArrayList<>();
        // attorneys must not be null, because iterating a null array throws. Entry k flags the
        // k-th uploaded file as a power of attorney.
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

            // An empty or missing signer list stops packing with code 2, which is a warning, not
            // an error (code 1).
            if (sigIds == null || sigIds.length == 0) {
                String msg = "Нет информации о подписантах отчета. Необходимо заполнить список подписантов до упаковки отчета.";
                loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id());
                return new Result(2, msg);
            }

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
     * Returns the first ".xml" file (any case) that passes the report structure check. XML files
     * that fail the check are logged and skipped. Throws if none qualify.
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
     * Collects every ".xml" file that passes the report structure check, keeping input order.
     * Files that fail the check are only logged. An input with no report files gives an empty
     * list.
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
     * Holds the path list and its flag list together so unpackZips can return both at once.
     */
    @Data
    @EqualsAndHashCode
    @AllArgsConstructor
    private class Lists {
        List<Path> paths;
        List<Boolean> attorneys;
    }

    /**
     * Returns two parallel lists where attorneys.get(k) flags paths.get(k). Index i counts every
     * input path, archives included, so the i-th flag always belongs to the i-th uploaded file.
     * Example: inputs [a.xml, b.zip holding x and y, c.pdf] with flags [true, false, true] give
     * paths [a.xml, x, y, c.pdf] and flags [true, false, false, true].
     */
    private Lists unpackZips(List<Path> paths, List<Boolean> attorneysList) throws IOException, UnzipException {
        List<Path> newList = new LinkedList<>();
        List<Boolean> newAttorneysList = new ArrayList<>();
        int i = 0;
        for (Path path : paths) {
            // The extension check ignores case, so ".ZIP" also counts as an archive. Null entries
            // are not unpacked and are passed on unchanged.
            if (path != null && path.getFileName().toString().toLowerCase().endsWith(EXTENSION_ARCH)) {
                // Archives are extracted next to themselves, and the archive is deleted once its
                // contents are listed, so later steps see only the extracted files.
                List<Path> unziped = MyFileUtils.unZipByOS(path, path.getParent());
                newList.addAll(unziped);
                {
                    Files.deleteIfExists(path);
                    for (Path unzipedPath : unziped) {
                        //файлы из архива не помечаются как доверенности
                        newAttorneysList.add(false);
                    }
                }
            } else {
                newList.add(path);
                // A shorter flag array adds no flag for this path, so any later file gets no flag
                // either.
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
        log.info("start createTaLkFromDb reportIds={},{}", reportIds, packageOptionId);
        Result result;
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DB.id()
                , ShellAction.getExtName()
                , ShellAction.getVersion());
        // Roles are checked before any branching, so packing without a scheme is refused with code
        // 1 whatever packageOptionId is.
        if(!useSignOption && (signTypeRoles == null || signTypeRoles.length < 1)) {
            result = new Result(1, "Для упаковки без использования схемы требуется задать роли подписантов");
            loggerAPIService.endAction(operId, result);
            return result;
        }
        // Option 1 packs all reports together. If that option cannot be applied
        // (CreateTaLkOptionIdException), the same reports are packed one form per package instead,
        // under the same operId.
        if (packageOptionId == 1) {
            //Вариант первый - пакуем как есть
            try {
                result = createTaLkFromDbMultiform(operId, reportIds, useSignOption, signOptionId, signTypeRoles, isUiShell);
                loggerAPIService.endAction(operId, result);
                return result;
            } catch (CreateTaLkOptionIdException e) {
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

}
