/*
 * Serves a download of outgoing packages in unencrypted form and records each run through the
 * action and event logger. getNoEncrypted opens one logged action and runs checkNoEncExists as an
 * all-or-nothing precheck against the storage directory. Only after that does it resolve one file
 * per id, and an id that cannot be served goes into errorIds instead of failing the request. The
 * collected paths go to MyFileUtils.getMultiFiles as one response, and the action is closed with a
 * message that lists any skipped ids.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
public class TaLkServiceImpl implements TaLkService {
    private static final Logger log = LoggerFactory.getLogger(TaLkServiceImpl.class);

    private final AppSettingsService appSettingsService;
    private final TpkgOutRepo tpkgOutRepo;
    private final LoggerAPIService loggerAPIService;

    @Override
    public ResponseEntity<Object> getNoEncrypted(List<Integer> ids) {
        // operId ties every logEvent and the final endAction of this request together, and each
        // return path below ends this action with it.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_GET_TA.id(), ShellAction.getExtName(), ShellAction.getVersion());

        String msg;
        // This batch load is used only for the precheck. Ids with no row are simply absent from
        // this list, so they pass the precheck and are rejected one by one in the loop below.
        List<TpkgOut> tpkgOutList = tpkgOutRepo.findByIds(ids);

        Result existResult = checkNoEncExists(tpkgOutList);
        // A precheck failure rejects the whole request with 404 before any file is packed, even if
        // other ids could have been served.
        if (existResult.getResultCode() != 0) {
            msg = existResult.getMessage()
                    + "\nПроверьте настройки директории хранения Дельта.";
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "Выгрузка ТК не выполнена. Нет файлов ТК.", ActionStates.ACTION_ERROR.Id());

            log.error(msg);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(msg);
        }

        List<Integer> errorIds = new ArrayList<>();

        List<Path> paths = new ArrayList<>();
        for (Integer id : ids) {
            // The record is reloaded per id rather than taken from tpkgOutList, so the loop
            // follows the order of ids and can report ids that were not found.
            TpkgOut tpkgOut = tpkgOutRepo.findById(id);
            if (tpkgOut == null || tpkgOut.getDirName() == null || tpkgOut.getFileName() == null || tpkgOut.getFileName().isBlank()) {
                msg = "Выгрузка назашифрованной упаковки невозможна, не заданы все параметры (id, директория, имя файла) id=" + id;
                loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                log.error(msg);
                errorIds.add(id);
                continue;
            }



            TpkgOutStateEnum tpkgOutStateEnum = TpkgOutStateEnum.getById(tpkgOut.getStateId());
            if(Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_SIGN.getId())) {
                msg = "Статус упаковки не предполагает ее выгрузки в назашифрованном виде id=" + id;
                loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                log.error(msg);
                errorIds.add(id);
                continue;
            }

            Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());

            Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName());

            // Any state outside the three forming and encrypt states counts as finished. The
            // served file is the stored name with its last extension dropped by getBaseName, e.g.
            // "pack.zip.enc" gives <storage>/<dir>/pack.zip, the same name checkNoEncExists tested
            // for.
            if (!Arrays.asList(TpkgOutStateEnum.FORMING, TpkgOutStateEnum.FORMING_ERROR, TpkgOutStateEnum.NEED_ENCRYPT).contains(tpkgOutStateEnum)) {
                // формирование завершено, выгружается файл без внешнего расширения
                paths.add(Path.of(taLkDirFullPath.toString(), FilenameUtils.getBaseName(tpkgOut.getFileName())));
                continue;
            }

            if (tpkgOutStateEnum == TpkgOutStateEnum.NEED_ENCRYPT) {
                try {
                    // NEED_ENCRYPT packages have no final file yet, so the inner zip (full
                    // fileName) is packed with its signatures into a new archive, and that
                    // archive's path is served. A packing failure only skips this id and goes to
                    // the local log, not to the logger events.
                    paths.add(PrepareTalkUtils.packArchAndSignsToMatrixZip(innerZipFile, tpkgOut));
                } catch (IOException | CreateTaLkException e) {
                    errorIds.add(id);
                    log.warn("error archive matrix: {}", e.getMessage());
                }
                continue;
            }

            // упаковки в статусах формирования выгрузке не подлежат
            msg = "Статус упаковки не предполагает ее выгрузки в назашифрованном виде id=" + id;
            // Only FORMING and FORMING_ERROR get here, because every other state has already
            // continued above.
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            log.error(msg);
            errorIds.add(id);
        }

        // The response is built from whatever paths were collected, including the case where every
        // id failed and paths is empty.
        ResponseEntity<Object> responseEntity = MyFileUtils.getMultiFiles(paths);
        for (Path path : paths) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Выгрузка файла " + path.getFileName().toString(), EventStates.EXECUTED.Id());
        }
        // The action ends as EXECUTED even when ids were skipped; the skipped ids appear only in
        // the message, e.g. "[3, 7]".
        if (errorIds.isEmpty()) {
            loggerAPIService.endAction(operId, "Выгрузка исходящих упаковок выполнена успешно.", ActionStates.EXECUTED.Id());
        } else {
            loggerAPIService.endAction(operId, "Следующие упаковки не были выгружены " + errorIds, ActionStates.EXECUTED.Id());
        }

        return responseEntity;
    }

    /**
     * Returns code 1 at the first NEED_SIGN package, otherwise code 1 listing every expected file
     * missing from storage, otherwise code 0. The expected name mirrors getNoEncrypted: the full
     * fileName for NEED_ENCRYPT (the inner zip to be packed) and the base name for other states.
     * Records without dirName or fileName are skipped here and rejected later in the loop.
     */
    private Result checkNoEncExists(List<TpkgOut> tkList) {
        StringBuilder errorMsg = new StringBuilder("Файл(ы) ");
        for (TpkgOut tk : tkList) {
            if(Objects.equals(tk.getStateId(), TpkgOutStateEnum.NEED_SIGN.getId())) {
                return new Result(1, "Упаковка " + tk.getGuidTpkg() + " не сформирована для выгрузки.");
            }
            if (tk.getDirName() == null || tk.getFileName() == null) {
                continue;
            }
            Path filePath = Path.of(appSettingsService.getStoragePath().toString(), tk.getDirName(),
                    Objects.equals(tk.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId()) ? tk.getFileName() :
                            FilenameUtils.getBaseName(tk.getFileName()));
            if (!Files.exists(filePath)) {
                errorMsg.append(filePath).append(", ");
            }
        }
        // 8 is the length of the "Файл(ы) " prefix, so a longer builder means at least one path
        // was appended. The trailing ", " is cut before the suffix, e.g. missing a and b give
        // "Файл(ы) a, b отсутствует(ют)...".
        if (errorMsg.length() > 8) {
            errorMsg.setLength(errorMsg.length() - 2);
            errorMsg.append(" отсутствует(ют) в директории хранения. ");
            return new Result(1, errorMsg.toString());
        }
        return new Result(0);
    }
    /**
     * Constructor injection of the three collaborators that getNoEncrypted and checkNoEncExists
     * use.
     */
    public TaLkServiceImpl(final AppSettingsService appSettingsService, final TpkgOutRepo tpkgOutRepo, final LoggerAPIService loggerAPIService) {
        this.appSettingsService = appSettingsService;
        this.tpkgOutRepo = tpkgOutRepo;
        this.loggerAPIService = loggerAPIService;
    }
}
