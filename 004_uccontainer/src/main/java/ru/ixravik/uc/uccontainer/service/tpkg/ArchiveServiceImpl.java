/*
 * Moves outgoing packages and their related data between the configured storage root and the
 * archive root, and deletes packages that are already archived. Both roots hold the same relative
 * layout, because every path is the root plus the entity's own directory name. Archiving first
 * checks that the package can be archived and that its files exist, then copies them, sets the DB
 * flag, and removes the source. Linked incoming receipt packages and registry reports follow the
 * same move. Restore runs this path in reverse. The batch methods handle each id on its own, log
 * events against one shell action, and turn the outcome into result code 0, 1 or 2.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.exception.ArchiveReportException;
import ru.ixravik.uc.uccontainer.exception.ArchiveSettingException;
import ru.ixravik.uc.uccontainer.exception.ArchiveTpkgException;
import ru.ixravik.uc.uccontainer.exception.CopyTpkgException;
import ru.ixravik.uc.uccontainer.exception.DeleteReportException;
import ru.ixravik.uc.uccontainer.exception.DeleteTpkgInException;
import ru.ixravik.uc.uccontainer.exception.DeleteTpkgOutException;
import ru.ixravik.uc.uccontainer.exception.RestoreTpkgException;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.logger.LogActionExtRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepoCrud;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepoCrud;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsService;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrUIService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
public class ArchiveServiceImpl implements ArchiveService {
    private static final Logger log = LoggerFactory.getLogger(ArchiveServiceImpl.class);

    private final ReceiptsService receiptsService;
    private final ProfileDBService profileDBService;
    private final TpkgInFileRepo tpkgInFileRepo;
    private final TpkgOutRepo tpkgOutRepo;
    private final ReportReestrUIService reportReestrUIService;
    private final ReportRepository reportRepository;
    private final LogActionExtRepository logActionExtRepository;
    private final TpkgInRepoCrud tpkgInRepoCrud;
    private final TpkgInRepo tpkgInRepo;
    private final LoggerAPIService loggerAPIService;
    private final TpkgOutRepoCrud tpkgOutRepoCrud;
    private final AppSettingsService appSettingsService;

    @Autowired
    public ArchiveServiceImpl(LoggerAPIService loggerAPIService, TpkgOutRepoCrud tpkgOutRepoCrud, AppSettingsService appSettingsService, TpkgInRepo tpkgInRepo, TpkgInRepoCrud tpkgInRepoCrud, LogActionExtRepository logActionExtRepository, ReportRepository reportRepository, ReportReestrUIService reportReestrUIService, TpkgOutRepo tpkgOutRepo, TpkgInFileRepo tpkgInFileRepo, ProfileDBService profileDBService, ReceiptsService receiptsService) {
        this.loggerAPIService = loggerAPIService;
        this.tpkgOutRepoCrud = tpkgOutRepoCrud;
        this.appSettingsService = appSettingsService;
        this.tpkgInRepo = tpkgInRepo;
        this.tpkgInRepoCrud = tpkgInRepoCrud;
        this.logActionExtRepository = logActionExtRepository;
        this.reportRepository = reportRepository;
        this.reportReestrUIService = reportReestrUIService;
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgInFileRepo = tpkgInFileRepo;
        this.profileDBService = profileDBService;
        this.receiptsService = receiptsService;
    }

    /**
     * Each id is archived independently, so one failure does not stop the rest. For example, ids
     * [5, 7] where 5 succeeds and 7 is not in the DB (orElseThrow raises NoSuchElementException)
     * give code 2 with [5] listed as done and [7] as failed. Code 0 means there were no failures
     * and code 1 means every id failed. A null or empty array returns code 1 before any shell
     * action is opened.
     */
    @Override
    public Result archTpkgOuts(Integer[] ids) {
        if (ids == null || ids.length == 0) {
            return new Result(1, "Не заданы идентификаторы упаковок для архивирования");
        }

        log.debug("start archiving");
        LogActionExt logAction = loggerAPIService.beginShellAction(ShellAction.SHL_TPKG_OUT_ARCH);
        List<Integer> successfulIds = new ArrayList<>();
        List<Integer> failedIds = new ArrayList<>();

        // Exceptions not in the catch list, such as runtime errors from repositories, escape the
        // loop, and endAction is then not called for this shell action.
        for (Integer id : ids) {
            try {
                archTpkgOut(logAction, id);
                successfulIds.add(id);
                loggerAPIService.logEvent(logAction, getClass().getName(), "Выполнено архивирование упаковки " + id, EventStates.EXECUTED);
            } catch (ArchiveTpkgException | NoSuchElementException | ArchiveSettingException | CopyTpkgException e) {
                log.error("Error archiving {}. {}", id, e.getMessage());
                failedIds.add(id);
                loggerAPIService.logEvent(logAction, getClass().getName(), "Ошибка архивирования упаковки " + id + ": " + e.getMessage(), EventStates.ACTION_ERROR);
            }
        }
        log.debug("end archiving");

        StringBuilder message = new StringBuilder();
        if (!successfulIds.isEmpty()) {
            message.append("Архивирование упаковок завершено. Успешно обработались: ").append(successfulIds).append(". ");
        }

        // The message is assembled in parts: the success sentence appears only when something
        // succeeded, and the failure sentence only when something failed. Every path that returns
        // after the action began closes it with endAction.
        if (failedIds.isEmpty()) {
            message.append("Ошибок при архивировании не обнаружено.");
            Result result = new Result(0, message.toString());
            loggerAPIService.endAction(logAction, result);
            return result;
        } else {
            message.append("Ошибки при архивировании упаковок: ").append(failedIds).append(" см. Журнал операций.");
            if (successfulIds.isEmpty()) {
                Result result = new Result(1, message.toString());
                loggerAPIService.endAction(logAction, result);
                return result;
            } else {
                Result result = new Result(2, message.toString());
                loggerAPIService.endAction(logAction, result);
                return result;
            }
        }
    }

    /**
     * Mirrors archTpkgOuts for restoring from the archive, with the same per-id isolation and the
     * same 0/1/2 result codes. A null or empty array returns 1 without opening a shell action.
     */
    @Override
    public Result restoreTpkgOuts(Integer[] ids) {
        if (ids == null || ids.length == 0) {
            return new Result(1, "Не заданы идентификаторы упаковок для восстановления из архива");
        }

        log.debug("start restore from archive");
        LogActionExt logAction = loggerAPIService.beginShellAction(ShellAction.SHL_TPKG_OUT_RESTORE);
        List<Integer> successfulIds = new ArrayList<>();
        List<Integer> failedIds = new ArrayList<>();

        for (Integer id : ids) {
            try {
                restoreTpkgOut(logAction, id);
                successfulIds.add(id);
                loggerAPIService.logEvent(logAction, getClass().getName(), "Выполнено восстановление из архива упаковки " + id, EventStates.EXECUTED);
            } catch (RestoreTpkgException | NoSuchElementException | ArchiveSettingException | CopyTpkgException e) {
                log.error("Error restore tpkgOut {} from archive: {}", id, e.getMessage());
                failedIds.add(id);
                loggerAPIService.logEvent(logAction, getClass().getName(), "Ошибка восстановления из архива упаковки " + id + ": " + e.getMessage(), EventStates.ACTION_ERROR);
            }
        }
        log.debug("end restore");

        StringBuilder message = new StringBuilder();
        if (!successfulIds.isEmpty()) {
            message.append("Восстановление из архива упаковок завершено. Успешно обработались: ").append(successfulIds).append(". ");
        }

        if (failedIds.isEmpty()) {
            message.append("Ошибок при восстановлении из архива не обнаружено.");
            Result result = new Result(0, message.toString());
            loggerAPIService.endAction(logAction, result);
            return result;
        } else {
            message.append("Ошибки при восстановлении из архива упаковок: ").append(failedIds).append(" см. Журнал операций.");
            if (successfulIds.isEmpty()) {
                Result result = new Result(1, message.toString());
                loggerAPIService.endAction(logAction, result);
                return result;
            } else {
                Result result = new Result(2, message.toString());
                loggerAPIService.endAction(logAction, result);
                return result;
            }
        }
    }

    /**
     * Resolves the log action by id. A missing action becomes null and is passed on as null, so
     * events are then logged against a null action.
     */
    @Override
    public void archTpkgInWhenArchivedTpkgOut(long actionId, TpkgIn tpkgIn) {
        archTpkgInWhenArchivedTpkgOut(logActionExtRepository.getById(actionId).orElse(null), tpkgIn);
    }

    /**
     * Both lookups degrade to null. A missing TpkgIn reaches the LogActionExt overload, which only
     * logs a warning and returns.
     */
    @Override
    public void archTpkgInWhenArchivedTpkgOut(long actionId, Integer tpkgInId) {
        archTpkgInWhenArchivedTpkgOut(logActionExtRepository.getById(actionId).orElse(null), tpkgInRepoCrud.findById(tpkgInId).orElse(null));
    }

    /**
     * The steps run in a fixed order: check that the archive root exists, delete archived reports,
     * delete archived receipt packages, delete the package's archive directory, and only then
     * delete the DB row. A failure at any step leaves the row in place. Report and receipt errors
     * are wrapped with their cause. A settings error keeps only its message, and a failure in
     * deleteArchivedTpkgOutDir propagates unwrapped.
     */
    @Override
    public void deleteArchivedTpkgOut(long operId, TpkgOut tpkgOut) throws DeleteTpkgOutException {
        try {
            if (!isArchiveDirExists())
                throw new DeleteTpkgOutException("В файловой системе не найдена директория архива. Проверьте системные настройки.");
            reportReestrUIService.deleteArchivedReportsOfTpkgOut(operId, tpkgOut.getId());
            deleteArchivedTpkgInReceipts(operId, tpkgOut);
            deleteArchivedTpkgOutDir(tpkgOut);
            tpkgOutRepo.deleteById(tpkgOut.getId());
        } catch (DeleteReportException e) {
            throw new DeleteTpkgOutException("Ошибка удаления архивированных отчетов.", e);
        } catch (DeleteTpkgInException e) {
            throw new DeleteTpkgOutException("Ошибка удаления упаковок квитанций.", e);
        } catch (ArchiveSettingException e) {
            throw new DeleteTpkgOutException(e.getMessage());
        }
    }

    /**
     * The directory path is captured before deletion so that a failure message can name it. After
     * deletion, empty parent directories are pruned, with the archive root passed as the bound.
     */
    private void deleteArchivedTpkgOutDir(TpkgOut tpkgOut) throws DeleteTpkgOutException {
        String archTpkgOutDir = "";
        try {
            Path archivePath = appSettingsService.getArchivePath();
            Path tpkgOutArchPath = getTpkgOutArchPath(tpkgOut);
            archTpkgOutDir = tpkgOutArchPath.toString();
            MyFileUtils.deleteDirectory(tpkgOutArchPath);
            MyFileUtils.deleteCascadeEmptyDir(archivePath, tpkgOutArchPath.getParent());
        } catch (IOException | ArchiveSettingException e) {
            throw new DeleteTpkgOutException("Ошибка удаления архивной директории упаковки: " + archTpkgOutDir, e);
        }
    }

    /**
     * Returns false when the setting yields null, or when the path is missing or is a regular
     * file.
     */
    private boolean isArchiveDirExists() throws ArchiveSettingException {
        Path archivePath = appSettingsService.getArchivePath();
        return archivePath != null && archivePath.toFile().exists() && archivePath.toFile().isDirectory();
    }

    /**
     * Archives a receipt only if it is not already archived and its outgoing package (looked up by
     * the receipt's id) is archived. A missing outgoing package is logged as a warning event and
     * nothing is moved. Flag values other than 1, including null, count as not archived.
     */
    @Override
    public void archTpkgInWhenArchivedTpkgOut(LogActionExt logAction, TpkgIn tpkgIn) {
        if (tpkgIn == null) {
            log.warn("Not set ");
            return;
        }
        log.debug("try arch tpkgIn receipt if archived tpkgOut");
        if (tpkgIn.getArchived() != null && tpkgIn.getArchived().equals(1)) {
            log.debug("tpkgIn already archived");
            return;
        }
        TpkgOut tpkgOut = tpkgOutRepoCrud.findByTpkgInId(tpkgIn.getId());
        if (tpkgOut == null) {
            log.warn("not found tpkgOut for check need arch tpkgIn {}", tpkgIn.getGuid());
            loggerAPIService.logEvent(logAction, getClass().getName(), "Не найдена исх.упаковка для определения необходимости архивирования квитанции " + tpkgIn.getGuid(), EventStates.WARNING);
            return;
        }
        if (tpkgOut.getArchived() != null && tpkgOut.getArchived().equals(1)) {
            archTpkgInReceipt(logAction, tpkgIn);
        } else
            log.debug("tpkgOut not archived");
    }

    /**
     * The order carries the reasons. setDbArchived runs before archReceipts because archReceipts
     * returns early unless the package flag is 1. Sources are deleted only after copyToDir
     * succeeded. The package directory is removed after the receipts are handled, and reports are
     * processed last. Report failures are only logged, so they never mark the package as failed.
     */
    private void archTpkgOut(LogActionExt logAction, Integer id) throws ArchiveTpkgException, ArchiveSettingException, CopyTpkgException {
        TpkgOut tpkgOut = tpkgOutRepoCrud.findById(id).orElseThrow();
        checkTpkgCanBeArchived(tpkgOut);
        Path storagePath = appSettingsService.getStoragePath();
        Path archivePath = appSettingsService.getArchivePath();
        // The package directory is the storage root joined with the entity's dirName. The archive
        // copy mirrors this under the archive root.
        Path dirPath = Path.of(storagePath.toString(), tpkgOut.getDirName());

        List<Path> pathList = createPathList(tpkgOut, dirPath);

        // Runs before anything is created or copied. A missing directory or listed path aborts
        // with no change on disk or in the DB.
        checkAvailabilityTpkgOutDirFiles(dirPath, pathList);

        Path archPath = createArchDir(tpkgOut);
        copyToDir(pathList, archPath);
        setDbArchived(tpkgOut);
        deleteFiles(pathList);
        archReceipts(logAction, tpkgOut);
        deleteDir(dirPath);
        //после удаления файлов обработать каталоги
        archReports(logAction, tpkgOut, storagePath, archivePath);
    }

    /**
     * The package file itself is always in pathList (see createPathList), so a missing package
     * file fails here. Optional entries are listed only when they already exist.
     */
    private void checkAvailabilityTpkgOutDirFiles(Path dirPath, List<Path> pathList) throws CopyTpkgException {
        if (!dirPath.toFile().exists() || !dirPath.toFile().isDirectory())
            throw new CopyTpkgException("Не найдена директория упаковки:" + dirPath);
        for (Path path : pathList)
            if (!path.toFile().exists())
                throw new CopyTpkgException("Не найден файл/директория упаковки:" + path);
    }

    /**
     * Only reports not yet archived for this package are taken. Each report is handled separately,
     * and its failure is logged as an error event without being rethrown.
     */
    private void archReports(LogActionExt logAction, TpkgOut tpkgOut, Path storagePath, Path archivePath) {
        List<Report> reports = reportRepository.getNonArchivedReportsByTpkgOutId(tpkgOut.getId());
        for (Report report : reports) {
            try {
                archReport(report, storagePath, archivePath);
                loggerAPIService.logEvent(logAction, getClass().getName(), "Выполнено архивирование документа id=" + report.getId() + " в реестре документов. Упакован в id=" + tpkgOut.getId(), EventStates.EXECUTED);
            } catch (ArchiveReportException | IOException e) {
                loggerAPIService.logEvent(logAction, getClass().getName(), "Ошибка архивирования документа id=" + report.getId() + " в реестре документов. Упакован в id=" + tpkgOut.getId() + ":" + e.getMessage(), EventStates.ACTION_ERROR);
            }
        }
    }

    /**
     * The report directory is copied to the same relative path under the archive root. The flag is
     * saved before the storage copy is deleted, so the DB already points to the archive by the
     * time the source disappears. A blank fileDir raises ArchiveReportException and nothing is
     * moved.
     */
    private void archReport(Report report, Path storagePath, Path archivePath) throws ArchiveReportException, IOException {
        if (StringUtils.hasText(report.getFileDir())) {
            Path storeReportPath = Path.of(storagePath.toString(), report.getFileDir());
            MyFileUtils.moveDirectoryByCopy(storeReportPath, Path.of(archivePath.toString(), report.getFileDir()));
            report.setArchived(1);
            reportRepository.save(report);
            deleteDir(storeReportPath);
        } else
            throw new ArchiveReportException("Ошибка архивирования документа id=" + report.getId() + " Не задана директория хранения документа");
    }

    /**
     * Reverse of archReports for reports flagged as archived. Failures are logged per report and
     * do not stop the others.
     */
    private void restoreReports(LogActionExt logAction, TpkgOut tpkgOut, Path storagePath, Path archivePath) {
        List<Report> reports = reportRepository.getArchivedReportsByTpkgOutId(tpkgOut.getId());
        for (Report report : reports) {
            try {
                restoreReport(report, storagePath, archivePath);
                loggerAPIService.logEvent(logAction, getClass().getName(), "Выполнено восстановление документа id=" + report.getId() + " в реестре документов. Упакован в id=" + tpkgOut.getId(), EventStates.EXECUTED);
            } catch (ArchiveReportException | IOException e) {
                loggerAPIService.logEvent(logAction, getClass().getName(), "Ошибка восстановления из архива документа id=" + report.getId() + " в реестре документов. Упакован в id=" + tpkgOut.getId(), EventStates.ACTION_ERROR);
            }

        }
    }

    /**
     * Moves the directory back to storage, clears the flag to 0, and deletes the archive copy. A
     * blank fileDir is rejected in the same way as in archReport.
     */
    private void restoreReport(Report report, Path storagePath, Path archivePath) throws ArchiveReportException, IOException {
        if (StringUtils.hasText(report.getFileDir())) {
            Path archReportPath = Path.of(archivePath.toString(), report.getFileDir());
            MyFileUtils.moveDirectoryByCopy(archReportPath, Path.of(storagePath.toString(), report.getFileDir()));
            report.setArchived(0);
            reportRepository.save(report);
            deleteDir(archReportPath);
        } else
            throw new ArchiveReportException("Ошибка восстановления из архива документа id=" + report.getId() + " Не задана директория хранения документа");
    }


    /**
     * This guard relies on setDbArchived having already run in archTpkgOut. Receipts are matched
     * by the outgoing package's GUID, and only valid, non-archived ones are taken.
     */
    private void archReceipts(LogActionExt logAction, TpkgOut tpkgOut) {
        if (tpkgOut.getArchived() == null || tpkgOut.getArchived().equals(0)) {
            log.warn("not need archive receipts: tpkgOut {} not archived", tpkgOut.getId());
            return;
        }
        List<TpkgIn> tpkgInList = tpkgInRepo.findValidAndNonArchivedByGuidTpkgOut(tpkgOut.getGuidTpkg());
        if (tpkgInList == null || tpkgInList.isEmpty())
            return;
        for (TpkgIn tpkgIn : tpkgInList)
            archTpkgInReceipt(logAction, tpkgIn);
    }

    /**
     * Wraps the move so that one receipt's failure becomes an error event rather than an
     * exception, which keeps the outgoing package's archiving counted as successful.
     */
    private void archTpkgInReceipt(LogActionExt logAction, TpkgIn tpkgIn) {
        try {
            archTpkgInReceipt(tpkgIn);
            log.debug("archived tpkgIn {} receipt {}", tpkgIn.getId(), tpkgIn.getGuid());
            loggerAPIService.logEvent(logAction, getClass().getName(), "Выполнено архивирование упаковки квитанции " + tpkgIn.getGuid(), EventStates.EXECUTED);
        } catch (ArchiveTpkgException | NoSuchElementException | ArchiveSettingException e) {
            log.error("Error archiving tpkgIn {} receipt {}: {}", tpkgIn.getId(), tpkgIn.getGuid(), e.getMessage());
            loggerAPIService.logEvent(logAction, getClass().getName(), "Ошибка архивирования упаковки квитанции " + tpkgIn.getGuid() + ": " + e.getMessage(), EventStates.ACTION_ERROR);
        }
    }

    /**
     * The DB flag is set only after the directory move and the pruning of empty storage parents
     * both succeed. An IOException leaves the receipt row marked as not archived.
     */
    private void archTpkgInReceipt(TpkgIn tpkgIn) throws ArchiveTpkgException, ArchiveSettingException {
        //создаем директорию архива входящей упаковки, переносим все файлы директорий и удаляем исходные файлы с директорией, после чего сбрасываем колонки квитанции
        Path dirPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName());
        Path archPath = Path.of(appSettingsService.getArchivePath().toString(), tpkgIn.getDirName());
        try {
            MyFileUtils.moveDir(dirPath, archPath);
            MyFileUtils.deleteCascadeEmptyDir(appSettingsService.getStoragePath(), dirPath.getParent());
        } catch (IOException e) {
            throw new ArchiveTpkgException("Ошибка переноса директории входящей упаковки-квитанции " + tpkgIn.getGuid() + " в директорию архива", e);
        }
        setDbArchived(tpkgIn);
    }

    /**
     * Records the flag, the current time and the current user's name, then saves the row.
     */
    private void setDbArchived(TpkgIn tpkgIn) {
        tpkgIn.setArchived(1);
        tpkgIn.setDateArch(LocalDateTime.now());
        tpkgIn.setUsrArch(profileDBService.getCurrentUserNameAndFio());
        tpkgInRepoCrud.save(tpkgIn);
    }

    /**
     * Mirrors archTpkgOut. Archived files are verified, copied into a storage directory, receipts
     * are restored, the package flag is cleared, and then the archived files and directory are
     * removed. Reports come last, and their failures are only logged.
     */
    private void restoreTpkgOut(LogActionExt logAction, Integer id) throws RestoreTpkgException, ArchiveSettingException, CopyTpkgException {
        TpkgOut tpkgOut = tpkgOutRepoCrud.findById(id).orElseThrow();
        checkTpkgCanBeRestored(tpkgOut);
        Path storagePath = appSettingsService.getStoragePath();
        Path archivePath = appSettingsService.getArchivePath();
        Path archPath = Path.of(archivePath.toString(), tpkgOut.getDirName());

        List<Path> pathList = createPathList(tpkgOut, archPath);

        //проверить наличие архива и всех объектов
        checkAvailabilityTpkgOutDirFiles(archPath, pathList);

        Path dirPath = createStorageDir(tpkgOut, appSettingsService.getStoragePath());
        copyToDir(pathList, dirPath);
        // Receipts are restored before the package flag is cleared. Each receipt failure is logged
        // and does not abort the package restore.
        restoreReceipts(logAction, tpkgOut);
        setDbRestored(tpkgOut);
        deleteFiles(pathList);
        deleteDir(archPath);
        restoreReports(logAction, tpkgOut, storagePath, archivePath);
    }


    /**
     * Picks the receipts flagged archived that belong to this package's GUID, and moves each one
     * back independently.
     */
    private void restoreReceipts(LogActionExt logAction, TpkgOut tpkgOut) {
        List<TpkgIn> tpkgInList = tpkgInRepo.findArchivedByGuidTpkgOut(tpkgOut.getGuidTpkg());
        if (tpkgInList == null || tpkgInList.isEmpty())
            return;
        for (TpkgIn tpkgIn : tpkgInList) {
            try {
                restoreTpkgInReceipt(tpkgIn);
                log.debug("restored tpkgIn {} receipt {}", tpkgIn.getId(), tpkgIn.getGuid());
                loggerAPIService.logEvent(logAction, getClass().getName(), "Выполнено восстановление упаковки квитанции " + tpkgIn.getGuid(), EventStates.EXECUTED);
            } catch (NoSuchElementException | RestoreTpkgException | ArchiveSettingException e) {
                log.error("Error restore tpkgIn {} receipt {}: {}", tpkgIn.getId(), tpkgIn.getGuid(), e.getMessage());
                loggerAPIService.logEvent(logAction, getClass().getName(), "Ошибка восстановления упаковки квитанции " + tpkgIn.getGuid() + ": " + e.getMessage(), EventStates.ACTION_ERROR);
            }
        }
    }

    /**
     * Moves the receipt directory from the archive to storage, then prunes empty archive parents
     * bounded by the archive root. The flag is reset only after both steps succeed.
     */
    private void restoreTpkgInReceipt(TpkgIn tpkgIn) throws RestoreTpkgException, ArchiveSettingException {
        Path archPath = Path.of(appSettingsService.getArchivePath().toString(), tpkgIn.getDirName());
        Path storePath = Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName());
        try {
            MyFileUtils.moveDir(archPath, storePath);
            MyFileUtils.deleteCascadeEmptyDir(appSettingsService.getArchivePath(), archPath.getParent());
        } catch (IOException e) {
            throw new RestoreTpkgException("Ошибка переноса директории входящей упаковки-квитанции " + tpkgIn.getGuid() + " в директорию хранения", e);
        }
        setDbRestored(tpkgIn);
    }

    /**
     * dateArch and usrArch are overwritten on restore as well, so they record the last change of
     * archive state.
     */
    private void setDbRestored(TpkgIn tpkgIn) {
        tpkgIn.setArchived(0);
        tpkgIn.setDateArch(LocalDateTime.now());
        tpkgIn.setUsrArch(profileDBService.getCurrentUserNameAndFio());
        tpkgInRepoCrud.save(tpkgIn);
    }

    private void setDbRestored(TpkgOut tpkgOut) {
        tpkgOut.setArchived(0);
        tpkgOut.setDateArch(LocalDateTime.now());
        tpkgOut.setUsrArch(profileDBService.getCurrentUserNameAndFio());
        tpkgOutRepoCrud.save(tpkgOut);
    }

    /**
     * Files.createDirectories does not fail when the directory already exists, so a restore into
     * an existing storage directory proceeds and copies files into it.
     */
    private Path createStorageDir(TpkgOut tpkgOut, Path storagePath) throws RestoreTpkgException {
        Path storePath = Path.of(storagePath.toString(), tpkgOut.getDirName());
        try {
            Files.createDirectories(storePath);
        } catch (IOException e) {
            log.error("error create dir:{}:", storePath, e);
            throw new RestoreTpkgException("Ошибка создания директории упаковки:" + e.getMessage());
        }
        return storePath;
    }

    /**
     * Only a flag that is present and not 1 is rejected. The null check is for direct callers,
     * since restoreTpkgOut obtains the package through orElseThrow.
     */
    private void checkTpkgCanBeRestored(TpkgOut tpkgOut) throws RestoreTpkgException {
        if (tpkgOut == null)
            throw new IllegalArgumentException("Аргумент tpkgOut не может быть null.");
        if (tpkgOut.getArchived() != null && !tpkgOut.getArchived().equals(1))
            throw new RestoreTpkgException("Упаковка " + tpkgOut.getGuidTpkg() + " не архивирована");
    }

    /**
     * Sets flag 1 with the current time and user, then saves. The save happens before the source
     * files are deleted in archTpkgOut.
     */
    private void setDbArchived(TpkgOut tpkgOut) {
        tpkgOut.setArchived(1);
        tpkgOut.setDateArch(LocalDateTime.now());
        tpkgOut.setUsrArch(profileDBService.getCurrentUserNameAndFio());
        tpkgOutRepoCrud.save(tpkgOut);
    }

    /**
     * Deletion errors are logged and not rethrown. After that the method tries to remove the empty
     * parent (the form level), and removes the grandparent (the package-type level) only when the
     * first call returned true.
     */
    private void deleteDir(Path dirPath) {
        if (dirPath.toFile().exists()) {
            try {
                FileUtils.deleteDirectory(dirPath.toFile());
                log.debug("delete directory: {}", dirPath);
            } catch (IOException e) {
                log.warn("Error deleting directory {}", dirPath, e);
            }
        }

        // удаление вышестоящих директорий формы и при отсутствии файлов тип. пакета тоже
        Path dirFormPath = dirPath.getParent(); // удаляем форму
        if (MyFileUtils.deleteEmptyDir(dirFormPath.toFile())) {
            Path dirTpkgTypePath = dirFormPath.getParent();
            MyFileUtils.deleteEmptyDir(dirTpkgTypePath.toFile());
        }
    }

    /**
     * Entries that do not exist are skipped. Directories are removed recursively and files are
     * deleted singly, and any failure is logged without stopping the loop.
     */
    private void deleteFiles(List<Path> archived) {
        for (Path path : archived) {
            log.debug("delete file/dir: {}", path);
            if (path.toFile().exists()) {
                if (path.toFile().isDirectory())
                    try {
                        FileUtils.deleteDirectory(path.toFile());
                    } catch (IOException e) {
                        log.warn("Error deleting directory {}", path, e);
                    }
                else if (!path.toFile().delete()) {
                    log.warn("Error deleting file {}", path);
                }
            }
        }
    }

    /**
     * A package is refused if it is already archived, if its state id maps to no TpkgOutStateEnum
     * value, or if its state is FORMING, FORMED, NEED_SIGN or NEED_ENCRYPT.
     */
    private void checkTpkgCanBeArchived(TpkgOut tpkgOut) throws ArchiveTpkgException {
        if (tpkgOut == null)
            throw new IllegalArgumentException("Аргумент tpkgOut не может быть null.");
        if (tpkgOut.getArchived() != null && tpkgOut.getArchived().equals(1))
            throw new ArchiveTpkgException("Упаковка " + tpkgOut.getGuidTpkg() + " уже архивирована");
        TpkgOutStateEnum tpkgOutStateEnum = TpkgOutStateEnum.getById(tpkgOut.getStateId());
        if (tpkgOutStateEnum == null)
            throw new ArchiveTpkgException("Не удалось получить статус упаковки для GUID: " + tpkgOut.getGuidTpkg());
        // Проверка недопустимых статусов
        if (tpkgOutStateEnum.equals(TpkgOutStateEnum.FORMING)
                || tpkgOutStateEnum.equals(TpkgOutStateEnum.FORMED)
                || tpkgOutStateEnum.equals(TpkgOutStateEnum.NEED_SIGN)
                || tpkgOutStateEnum.equals(TpkgOutStateEnum.NEED_ENCRYPT)
        )
            throw new ArchiveTpkgException("Статус '" + tpkgOutStateEnum.getName() + "' упаковки " + tpkgOut.getGuidTpkg() + " не предполагает ее архивации.");
    }

    /**
     * Each entry is placed directly under the target by its file name. For example,
     * <dir>/incoming_files is copied to <target>/incoming_files. Directories are copied
     * recursively. A missing entry or an IOException aborts with CopyTpkgException.
     */
    private void copyToDir(List<Path> needArchive, Path archPath) throws CopyTpkgException {
        for (Path needArch : needArchive) {
            if (needArch.toFile().exists()) {
                String fileName = needArch.getFileName().toString();
                Path arch = Path.of(archPath.toString(), fileName);
                try {
                    if (needArch.toFile().isDirectory()) {
                        FileUtils.copyDirectory(needArch.toFile(), arch.toFile());
                    } else
                        FileUtils.copyFile(needArch.toFile(), arch.toFile());
                } catch (IOException e) {
                    log.error("error move dir {} to:{}:", needArch, arch, e);
                    throw new CopyTpkgException("Ошибка архивирования упаковки:" + e.getMessage());
                }
            } else
                throw new CopyTpkgException("Не найден файл или директория для архивирования: " + needArch);
        }
    }

    /**
     * Builds the list from three kinds of entry. The incoming_files folder is included only if it
     * is a directory. The package file is always included. The decrypted companion is included
     * only if it is a regular file. For example, "pkg.zip.enc" is cut at its last '.' to give
     * "pkg.zip".
     */
    private List<Path> createPathList(TpkgOut tpkgOut, Path dirPath) {
        List<Path> result = new ArrayList<>();
        Path incomingFiles = Path.of(dirPath.toString(), "incoming_files");
        if (incomingFiles.toFile().exists() && incomingFiles.toFile().isDirectory()) {
            result.add(incomingFiles);
        }
        String tpkgFileName = tpkgOut.getFileName();
        Path tpkgFile = Path.of(dirPath.toString(), tpkgFileName);
        result.add(tpkgFile);

        // The check is case-insensitive, because the name is lower-cased before the suffix test.
        if (tpkgFileName.toLowerCase().endsWith("zip.enc")) {
            String tpkgFileNameNoEnc = tpkgFileName.substring(0, tpkgFileName.lastIndexOf('.'));
            Path tpkgFileNoEnc = Path.of(dirPath.toString(), tpkgFileNameNoEnc);
            if (tpkgFileNoEnc.toFile().exists() && tpkgFileNoEnc.toFile().isFile())
                result.add(tpkgFileNoEnc);
        }
        return result;
    }

    /**
     * Refuses an existing target, so an earlier archive copy of this package is never overwritten
     * or merged.
     */
    private Path createArchDir(TpkgOut tpkgOut) throws ArchiveTpkgException, ArchiveSettingException {
        Path archPath = getTpkgOutArchPath(tpkgOut);
        if (archPath.toFile().exists())
            throw new ArchiveTpkgException("Ошибка создания директории для архивирования упаковки " + tpkgOut.getId() + " директория " + archPath + " уже существует.");
        try {
            Files.createDirectories(archPath);
        } catch (IOException e) {
            log.error("error create dir:{}:", archPath, e);
            throw new ArchiveTpkgException("Ошибка создания директории для архивирования упаковки:" + e.getMessage());
        }
        return archPath;
    }

    private Path getTpkgOutArchPath(TpkgOut tpkgOut) throws ArchiveSettingException {
        Path archivePath = appSettingsService.getArchivePath();
        return Path.of(archivePath.toString(), tpkgOut.getDirName());
    }

    /**
     * Receipts are found by the outgoing package's GUID, and only those flagged archived are
     * included.
     */
    private void deleteArchivedTpkgInReceipts(long operId, TpkgOut tpkgOut) throws DeleteTpkgInException, ArchiveSettingException {
        List<TpkgIn> tpkgInReceipts = tpkgInRepo.findArchivedByGuidTpkgOut(tpkgOut.getGuidTpkg());
        deleteArchivedTpkgInReceipts(operId, tpkgInReceipts);
    }

    /**
     * For each receipt with a dirName, its archive directory must exist; otherwise an error event
     * is logged and the loop stops by throwing. The directory is deleted and empty parents are
     * pruned. A receipt with a blank dirName skips the file step but still has its DB rows
     * removed. File rows are deleted before the package row, followed by its receipts, and each
     * removal is logged as executed.
     */
    private void deleteArchivedTpkgInReceipts(long operId, List<TpkgIn> tpkgInReceipts) throws DeleteTpkgInException, ArchiveSettingException {
        Path archivePath = appSettingsService.getArchivePath();
        for (TpkgIn tpkgInReceipt : tpkgInReceipts) {
            if (StringUtils.hasText(tpkgInReceipt.getDirName())) {
                Path receiptPath = Path.of(archivePath.toString(), tpkgInReceipt.getDirName());
                if (!receiptPath.toFile().exists() || !receiptPath.toFile().isDirectory()) {
                    String msg = "Ошибка удаления файлов упаковки квитанции id=" + tpkgInReceipt.getId() + " директория: " + receiptPath + " отсутствует в файловой системе.";
                    loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    throw new DeleteTpkgInException(msg);
                }
                try {
                    MyFileUtils.deleteDirectory(receiptPath);
                    MyFileUtils.deleteCascadeEmptyDir(archivePath, receiptPath.getParent());
                } catch (IOException e) {
                    String msg = "Ошибка удаления файлов упаковки квитанции id=" + tpkgInReceipt.getId() + " директория: " + receiptPath + "; " + e.getMessage();
                    loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    throw new DeleteTpkgInException(msg);
                }
            }
            tpkgInFileRepo.deleteByTpkgInId(tpkgInReceipt.getId());
            tpkgInRepo.deleteById(tpkgInReceipt.getId());
            String msg = "Удалена упаковка квитанции id=" + tpkgInReceipt.getId();
            loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.EXECUTED.Id());
            receiptsService.deleteByTpkgIn(tpkgInReceipt);
            loggerAPIService.logEvent(operId, getClass().getName(), "Удалена квитанция, входящей упаковки id=" + tpkgInReceipt.getId(), EventStates.EXECUTED.Id());
        }
    }


}
