/*
 * Deletes incoming transport packages with their stored files, file rows and receipts, and finds a
 * package by guid. deleteTransportPackageIn opens one shell action and passes it to
 * deleteOneTpkgIn for each id. The per-package method logs its events into that action and ends
 * the action itself only when a file error occurs, so the bulk method then just returns that
 * Result. Disk files are removed first, and if any disk step throws, no database rows are deleted.
 * Paths are built from the AppSettingsService storage root plus the package's directory name.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javassist.NotFoundException;

import lombok.NonNull;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.DublicateTpkgInException;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInTypesEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepoCrud;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.PersonalCabinetService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsMPSOService;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsService;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsTALKService;

@Service
public class TpkgInServiceImpl implements TpkgInService {

    private final static Logger log = LoggerFactory.getLogger(TpkgInServiceImpl.class);

    private final LoggerAPIService loggerApiService;
    private final TpkgInRepoCrud tpkgInRepoCrud;

    private final TpkgInFileRepo tpkgInFileRepo;

    private final AppSettingsService appSettingsService;

    private final TpkgInRepo tpkgInRepo;

    private final ReceiptsService receiptsService;

    private final ReceiptsTALKService receiptsTALKService;

    private final ReceiptsMPSOService receiptsMPSOService;

    private final PersonalCabinetService personalCabinetService;

    @Autowired
    @Lazy
    public TpkgInServiceImpl(LoggerAPIService loggerApiService, TpkgInRepoCrud tpkgInRepoCrud,
                             TpkgInFileRepo tpkgInFileRepo, AppSettingsService appSettingsService,
                             TpkgInRepo tpkgInRepo, ReceiptsService receiptsService,
                             ReceiptsTALKService receiptsTALKService, ReceiptsMPSOService receiptsMPSOService,
                             PersonalCabinetService personalCabinetService) {
        this.loggerApiService = loggerApiService;
        this.tpkgInRepoCrud = tpkgInRepoCrud;
        this.tpkgInFileRepo = tpkgInFileRepo;
        this.appSettingsService = appSettingsService;
        this.tpkgInRepo = tpkgInRepo;
        this.receiptsService = receiptsService;
        this.receiptsTALKService = receiptsTALKService;
        this.receiptsMPSOService = receiptsMPSOService;
        this.personalCabinetService = personalCabinetService;
    }

    /**
     * Удаление файлов и записи во  входящих транспортных пакетах.
     *
     * @param tpkgInIds - ID ТПкгIN
     */
    @Override
    public Result deleteTransportPackageIn(Collection<Integer> tpkgInIds) {
        log.info("start delete TpkgIns: {}", tpkgInIds);

        // One shell action covers the whole batch; every per-package event is attached to it.
        LogActionExt logActionExt = loggerApiService.beginShellAction(ShellAction.SHL_DEL_IN_TPKG);

        // Ids go in the collection's iteration order. The first failing package stops the loop, so
        // earlier packages stay deleted and later ones are untouched. Unknown ids are only logged.
        // An empty collection still opens the action and ends it as EXECUTED.
        for (Integer id : tpkgInIds) {
            Optional<TpkgIn> tpkgInOptional = tpkgInRepoCrud.findById(id);
            if (tpkgInOptional.isPresent()) {
                Result result = deleteOneTpkgIn(logActionExt, tpkgInOptional.get());
                // Any non-zero code returns at once, because deleteOneTpkgIn has already ended the
                // action with an error state.
                if (result.getResultCode() != 0) {
                    return result;
                }

            } else {
                log.warn("TpkgIn id={} not fount for delete", id);
            }
        }

        loggerApiService.endAction(logActionExt,
                "Входящие транспортные пакеты успешно удалены.",
                ActionStates.EXECUTED);

        log.info("end delete TpkgIns");
        return new Result(0);
    }

    @Override
    public Result deleteOneTpkgIn(@NonNull LogActionExt action, @NonNull TpkgIn tpkgIn) {
        log.info("start delete TpkgIn id={}", tpkgIn.getId());

        // File rows are read before anything is deleted, so their names are still available for
        // building paths.
        List<TpkgInFile> tpkgInFiles = tpkgInFileRepo.findByTpkgInId(tpkgIn.getId());

        //удаление файла вх. упаковки
        try {
            for (TpkgInFile tpkgInFile : tpkgInFiles) {
                // A row with a null directory or file name is skipped with a warning instead of
                // failing the whole delete.
                if (tpkgIn.getDirName() != null && tpkgInFile.getFileName() != null) {
                    // For an LK package whose directory name ends in the segment "dir", the parent
                    // of that directory is removed recursively: root /data with dirName a/b/dir
                    // deletes /data/a/b. This runs once per file row.
                    if (tpkgIn.getType().equals(TpkgInTypesEnum.LK)) {
                        Path pathOfIK = Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName());
                        if (pathOfIK.getFileName().equals(Paths.get("dir"))) {
                            log.info("delete dir of tpkgIn");
                            FileUtils.deleteDirectory(pathOfIK.getParent().toFile());
                        } else {
                            // deleteIfExists returns false for a missing file instead of throwing,
                            // so a package whose files are already partly gone can still be
                            // deleted.
                            Files.deleteIfExists(Path.of(appSettingsService.getStoragePath().toString(),tpkgIn.getDirName(), tpkgInFile.getFileName()));
                        }
                    } else {
                        Files.deleteIfExists(Path.of(appSettingsService.getStoragePath().toString(),
                                tpkgIn.getDirName(), tpkgInFile.getFileName()));
                    }
                } else {
                    log.warn("При удалении файла входящего транспортного пакета: директория хранения или файл входящего пакета не заданы в БД");
                }
            }

            // The package's own file is resolved against the same directory as its file rows.
            if (tpkgIn.getDirName() != null && tpkgIn.getFileName() != null) {
                Files.deleteIfExists(Path.of(appSettingsService.getStoragePath().toString(),
                        tpkgIn.getDirName(), tpkgIn.getFileName()));
            } else {
                log.warn("При удалении входящего транспортного пакета: директория или файл входящего пакета не заданы в БД");
            }
        } catch (Exception e) {
            // Any exception, including one from building a path, ends the action with ACTION_ERROR
            // and returns code 1 before any row is deleted. Files removed earlier in the loop stay
            // removed.
            log.error("error delete file of tpkgIn id= {}", tpkgIn.getId(), e);
            String fileName = tpkgIn.getFileName();
            String errmsg = "Ошибка при удалении файла" + fileName;
            loggerApiService.logEvent(action, getClass().getName(), errmsg + ":" + e.getLocalizedMessage(), EventStates.ACTION_ERROR);
            loggerApiService.endAction(action, errmsg, ActionStates.ACTION_ERROR);
            return new Result(1, "Ошибка при удалении файла" + fileName + " :" + e.getLocalizedMessage());
        }

        // Rows go in a fixed order: file rows, then the package row, then its receipts. The
        // receiving services find received packages by guid in the database, so once the row is
        // gone the package can be received again.
        tpkgInFileRepo.deleteByTpkgInId(tpkgIn.getId());

        tpkgInRepo.deleteById(tpkgIn.getId());

        // удаляем чеки, связанные с вх. упаковкой
        receiptsService.deleteByTpkgInId(tpkgIn.getId());

        // On success only an event is logged and the action stays open; the bulk method ends it
        // after its loop.
        loggerApiService.logEvent(action, getClass().getName(),
                "Удалена вх. упаковка id=" + tpkgIn.getId(), EventStates.EXECUTED);

        log.info("done delete TpkgIn id={}", tpkgIn.getId());

        return new Result(0);
    }

    @Override
    public TpkgIn getTpkgInByGuid(String guid) throws NotFoundException, DublicateTpkgInException {

        List<TpkgIn> tpkgIns = tpkgInRepoCrud.findAllByGuid(guid);

        // All matches are fetched so that duplicates can be detected: zero rows throws javassist's
        // checked NotFoundException, two or more throw DublicateTpkgInException, and exactly one
        // is returned.
        if (tpkgIns.isEmpty()) {
            throw new NotFoundException("Не найдена вх.упаковка " + guid);
        } else {
            if (tpkgIns.size() > 1) {
                throw new DublicateTpkgInException("Несколько вх.упаковок " + guid);
            }
            else {
                return tpkgIns.get(0);
            }
        }
    }

}
