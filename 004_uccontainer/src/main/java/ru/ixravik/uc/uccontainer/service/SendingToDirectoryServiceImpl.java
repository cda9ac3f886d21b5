/*
 * Copies outgoing package files from application storage into a target directory and marks the
 * packages and their files as sent. sendToSubdirectory resolves a root send directory from the
 * package's task id, either from system catalog settings or from a plugin profile path, creates a
 * subdirectory under it and delegates to the list-based sendToDirectory. That method wraps the run
 * in one logged action and sends each package through the private overload, which updates records
 * and sends notifications. It then rechecks that every source file still exists in storage to
 * build the final result, where code 1 means error and 0 success.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.exception.SendingToDirectoryException;
import ru.ixravik.uc.uccontainer.model.db.DispatchMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.PathsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrAPIService;

@Service
public class SendingToDirectoryServiceImpl implements SendingToDirectoryService {

    private static final Logger log = LoggerFactory.getLogger(SendingToDirectoryServiceImpl.class);

    @Autowired
    private ProfileDBService profileDBService;

    /**
     * Plugin id whose catalog params supply the send directory for LK tasks in
     * getActualSendingCatalogByTaskId.
     */
    private static final String OKO_PLUGIN_ID = "325476";
    private static final String OUTPUT_DIR_NOT_SET = "Директория для отправки пакетов не задана.";
    private static final String OUTPUT_DIR_NOT_EXISTS = "Директория для отправки пакетов не существует.";
    private static final String SUCCESSFULLY_SENT = "Отправка файлов в директорию выполнена успешно.";

    @Autowired
    private TpkgOutRepo tpkgOutRepo;
    @Autowired
    private TpkgOutFileRepo tpkgOutFileRepo;
    @Autowired
    private ParamsService paramsService;
    @Autowired
    private ReportReestrAPIService reportReestrAPIService;
    @Autowired
    private LoggerAPIService logService;
    @Autowired
    private MassMailNotificationService massMailNotificationService;

    @Autowired
    private AppSettingsService appSettingsService;

    @Override
    public Result sendToSubdirectory(Integer taId, String subdirectory) {
        // The package's task id chooses which root catalog is used.
        TpkgOut tpkgOut = tpkgOutRepo.findById(taId);
        Result catalogResult = getActualSendingCatalogByTaskId(tpkgOut.getTaskId());
        if (catalogResult.getResultCode() == 1) {
            return catalogResult;
        }
        // On code 0 the catalog helpers put the trimmed directory path in the data slot.
        String sendCatalogsRoot = (String) catalogResult.getData();
        Path fullDirPath = Path.of(sendCatalogsRoot, subdirectory);
        Path rootPath = Path.of(sendCatalogsRoot).toAbsolutePath().normalize();
        // Both paths are made absolute and normalized before startsWith, so a subdirectory
        // resolving above the root is rejected: root /send with "a/../../etc" normalizes to /etc
        // and fails. Path.startsWith compares whole name elements, so a sibling /send2 is not
        // taken as inside /send.
        if (!fullDirPath.toAbsolutePath().normalize().startsWith(rootPath)) {
            log.error("Поддиректория для отправки находится вне директории отправки");
            return new Result(1,
                    "Поддиректория для отправки должна находиться внутри директории отправки.");
        }
        try {
            // createDirectories also creates missing parents and does not fail when the directory
            // already exists.
            Files.createDirectories(fullDirPath);
        } catch (IOException e) {
            log.error("Ошибка при создании директории для отправки");
            return new Result(1,
                    "Ошибка при создании директории для отправки" + e.getMessage());
        }
        return sendToDirectory(Arrays.asList(taId), fullDirPath.toString());
    }

    /**
     * Failures of single packages do not stop the loop; they are logged as events and make the
     * overall result an error. Otherwise the overall result comes from checkTkFilesExists.
     */
    @Override
    public Result sendToDirectory(List<Integer> ids, String directory) {
        // operId ties every later event and the closing endAction to one logged action, and each
        // return path ends it.
        long operId = logService.beginAction(ShellAction.SHL_SEND_TK_DIR.id(), ShellAction.getExtName(), ShellAction.getVersion());
        if (StringUtils.isEmpty(directory)) {
            logService.endAction(operId, OUTPUT_DIR_NOT_SET, ActionStates.ACTION_ERROR.Id());
            return new Result(1, OUTPUT_DIR_NOT_SET);
        }
        // A whitespace-only directory passes the first empty check and, once trimmed, fails here
        // with the not-exists message.
        directory = directory.trim();
        if (StringUtils.isEmpty(directory) || !Files.isDirectory(Path.of(directory))) {
            logService.endAction(operId, OUTPUT_DIR_NOT_EXISTS, ActionStates.ACTION_ERROR.Id());
            return new Result(1, OUTPUT_DIR_NOT_EXISTS);
        }

        // Ids with no matching record are simply absent from packages and raise no error.
        List<TpkgOut> packages = tpkgOutRepo.findByIds(ids);
        String sendError = null;
        for (TpkgOut aPackage : packages) {
            try {
                sendToDirectory(aPackage, directory);
            } catch (Exception e) {
                String msg = "Пакет не отправлен в директорию " + directory + ". " + e.getMessage();
                log.error(msg, e);
                logService.logEvent(operId, getClass().getName(), msg, ActionStates.ACTION_ERROR.Id());
                sendError = msg;
            }
        }

        // The recheck covers all packages, including failed ones; its own error wins over
        // sendError, which only replaces a success.
        Result existResult = checkTkFilesExists(packages);
        if (existResult.getResultCode() == 0 && sendError != null) {
            existResult = new Result(1, sendError);
        }
        if (existResult.getResultCode() != 0) {
            logService.logEvent(operId, getClass().getName(), existResult.getMessage(), EventStates.ACTION_ERROR.Id());
            logService.endAction(operId, "Отправка в директорию не выполнена. " + existResult.getMessage(),
                    ActionStates.ACTION_ERROR.Id(), true);
            return existResult;
        } else {
            logService.endAction(operId, SUCCESSFULLY_SENT, ActionStates.EXECUTED.Id());
            return new Result(0, SUCCESSFULLY_SENT);
        }
    }

    /**
     * The copy happens before any record changes, so a missing or uncopyable source throws with
     * nothing updated. An exception from the later database or notification steps propagates after
     * the file is already copied.
     */
    private void sendToDirectory(TpkgOut tp, String directory) throws SendingToDirectoryException {
        Path filePath = Path.of(appSettingsService.getStoragePath().toString(), tp.getDirName(), tp.getFileName());
        if (Files.notExists(filePath)) {
            throw new SendingToDirectoryException("Не существует файл исходящего пакета " + filePath + ".");
        }
        try {
            // The target keeps the package's file name, and REPLACE_EXISTING overwrites an earlier
            // copy instead of failing.
            Files.copy(filePath, Path.of(directory, tp.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка копирования файла исходящего пакета " + filePath + " ." + e);
            throw new SendingToDirectoryException("Ошибка копирования файла исходящего пакета " + filePath, e);
        }

        // Marks the package sent with the current time, the current user and dispatch method FD.
        tp.setStateId(TpkgOutStateEnum.SENDED.getId());
        tp.setDateSend(LocalDateTime.now());
        tp.setFioSender(profileDBService.getCurrentUserNameAndFio());
        tp.setDispatchMethodId(DispatchMethodEnum.FD.getId());
        tpkgOutRepo.update(tp);
        massMailNotificationService.notifyTpkgOut(tp, null);

        // Each file record of the package is set to SENT, then its report status is refreshed and
        // a notification sent.
        List<TpkgOutFile> tpFiles = tpkgOutFileRepo.findByTpkgOutId(tp.getId());
        tpFiles.forEach(tpFile -> {
            tpFile.setStateId(TpkgOutFileStateEnum.SENT.getId());
            tpkgOutFileRepo.update(tpFile);
            reportReestrAPIService.updateReportStatus(tpFile);
            massMailNotificationService.notifyTpkgOutFile(tpFile, null);
        });
    }

    /**
     * FOIV tasks use the system catalog. LK tasks prefer the sent path from OKO_PLUGIN_ID's params
     * and fall back to the system catalog when the params call fails or has no sent path. Any
     * other task id is an error, and taskId must be non-null since equals is called on it.
     */
    private Result getActualSendingCatalogByTaskId(Integer taskId) {
        if (taskId.equals(TpkgTaskEnum.FOIV.getId())) {
            return getSystemSendingCatalog();
        } else if (taskId.equals(TpkgTaskEnum.LK.getId())) {
            String pluginId = OKO_PLUGIN_ID;
            Result getCatalogsResult = paramsService.getCatalogParams(pluginId);
            if (getCatalogsResult.getResultCode() == 0
                    && ((PathsDto) getCatalogsResult.getData()).getSent() != null) {
                PathsDto profileFOIVCatalogs = (PathsDto) getCatalogsResult.getData();
                String sendDir = profileFOIVCatalogs.getSent();
                // Existence is checked on the trimmed path, and the trimmed value is returned,
                // like getSystemSendingCatalog.
                if (!Files.exists(Path.of(sendDir.trim()))) {
                    return new Result(1,
                            "\"Директория отправленных ЭД\" для расширения " + pluginId
                                    + ", заданная в профиле настроек пользователя, не существует.");
                }
                return new Result(0, null, sendDir.trim());
            } else {
                return getSystemSendingCatalog();
            }
        } else {
            return new Result(1, "Неизвестный номер задачи (taskId).");
        }
    }

    private Result getSystemSendingCatalog() {
        SystemCatalogSettings systemCatalogSettings = appSettingsService.getSystemCatalogSettings();
        String sendDir = systemCatalogSettings.getSent();
        // Only null is rejected here; other values go straight to the existence check after
        // trimming.
        if (sendDir == null) {
            String msg = "В системных настройках Оболочки не задана \"Директория отправки\".";
            return new Result(1, msg);
        }
        if (!Files.exists(Path.of(sendDir.trim()))) {
            return new Result(1,
                    "\"Директория отправки\" не существует.");
        }
        return new Result(0, null, sendDir.trim());
    }

    /**
     * Collects every missing storage path into one comma-separated error message.
     */
    private Result checkTkFilesExists(List<TpkgOut> tkList) {
        StringBuilder errorMsg = new StringBuilder("Файл(ы) ");
        int counter = 0;
        for (TpkgOut tk : tkList) {
            Path filePath = Path.of(appSettingsService.getStoragePath().toString(), tk.getDirName(), tk.getFileName());
            if (Files.notExists(filePath)) {
                errorMsg.append(filePath).append(", ");
                counter++;
            }
        }

        if (counter > 0) {
            // Drops the trailing ", " after the last path; reached only when at least one path was
            // appended, so two missing paths a and b become "a, b" before the suffix.
            errorMsg.setLength(errorMsg.length() - 2);
            errorMsg.append(" отсутствуют в рабочем каталоге, пожалуйста удалите записи и переформируйте ТК.");
            return new Result(1, errorMsg.toString());
        }
        return new Result(0);
    }
}
