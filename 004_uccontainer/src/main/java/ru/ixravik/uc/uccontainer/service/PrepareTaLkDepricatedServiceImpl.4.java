package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CheckOesFileStructureException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoEncryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignOrEcryptException;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.tpkg.TALKSignService;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

/**
 * Finishes packaging transport packages: signing and encryption of one package, and building
 * packages from files on disk.
 */
@Service
@Deprecated
public class PrepareTaLkDepricatedServiceImpl implements PrepareTaLkDepricatedService {
    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkDepricatedServiceImpl.class);

    @Autowired
    private LoggerAPIService loggerAPIService;
    @Autowired
    private TALKSignService talkSignService;

    /**
     * Доупаковка одного транспортного пакета: подписание (статус 5)
     * и/или шифрование (статус 6)
     *
     * @param tpkgOut транспортный пакет
     */
    private void additionalPackagingOnePackage(TpkgOut tpkgOut) throws CreateTaLkException {
        // One logged action covers the whole call, and every exit shown here closes it with
        // endAction.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_REPACK_TA.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        // These two checks are not an else-if. The state is re-read after signing, so if signing
        // moves the package to state 6, encryption runs within the same action.
        if (tpkgOut.getStateId() == 5) {
            loggerAPIService.logEvent(operId, getClass().getName(), "Проверка статуса ТА:"
                    + tpkgOut.getFileName() + " требуется подписание.", EventStates.EXECUTED.Id());

            try {
                talkSignService.signTaLk(operId, tpkgOut);
            } catch (CreateTaLkNoSignException e) {
                // The action is closed before rethrowing so it is not left open in the action log.
                loggerAPIService.endAction(operId, "Ошибка доупаковки ТА.", ActionStates.ACTION_ERROR.Id());
                log.error(e.getMessage(), e);
                throw new CreateTaLkException(e.getMessage());
            }

        }

        if (tpkgOut.getStateId() == 6) {
            loggerAPIService.logEvent(operId, getClass().getName(), "Проверка статуса ТА:"
                    + tpkgOut.getFileName() + " требуется шифрование.", EventStates.EXECUTED.Id());
            try {
                encryptTALK(tpkgOut);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                loggerAPIService.logEvent(operId, getClass().getName(), "Шифрование ТА не выполненно: " + e.getMessage(),
                        EventStates.ACTION_ERROR.Id());
                loggerAPIService.endAction(operId, "Ошибка доупаковки ТА.", ActionStates.ACTION_ERROR.Id());
                throw new CreateTaLkException(e.getMessage());
            }

        }
        loggerAPIService.endAction(operId, "Процедура доупаковки завершена", ActionStates.EXECUTED.Id());
    }

    private Result createTaLkFromDisk(long operId, List<Path> paths, List<Boolean> attorneys, int[] signers,
                                      int packageOptionId) throws CreateTaLkException, CreateTaLkNoSignOrEcryptException {
        log.info("Begin: create TALK");
        List<Path> mainOesFiles = new ArrayList<Path>();
        List<Path> attorneyFiles = new ArrayList<Path>();
        List<Path> otherFiles = new ArrayList<Path>();
        List<Path> errFiles = new ArrayList<Path>();

        // attorneys is read by the same index as paths, so it must be at least as long as paths. A
        // null element fails on unboxing.
        for (int i = 0; i < paths.size(); i++) {
            Path filePath = paths.get(i);
            log.info("обработка файла " + filePath);
            boolean isOes;
            try {
                isOes = TransportPackageUtils.isOesFile(filePath);
            } catch (CheckOesFileStructureException e) {
                // A file that fails the structure check is treated as an ordinary attachment, not
                // as an error.
                isOes = false;
            }
            //проверяем является ли данный файл файлом ОЭС
            if (isOes) {
                //файл ОЭС не может одновременно быть файлом доверенности
                if (attorneys.get(i)) {
                    // The file is still added to mainOesFiles, but any entry in errFiles ends the
                    // call below before packaging.
                    errFiles.add(filePath);
                }
                mainOesFiles.add(filePath);
            } else {
                otherFiles.add(filePath);
                if (attorneys.get(i)) {
                    attorneyFiles.add(filePath);
                }
            }
        }

        if (!errFiles.isEmpty()) {
            StringBuffer err = new StringBuffer(
                    "Процесс упаковки остановлен, так как данные файлы одновременно являются как основными файлами ОЭС так и файлами доверенностей ");
            errFiles.forEach(path -> err.append(path.getFileName().toString()).append(", "));
            // Removes the trailing ", ". errFiles is non-empty here, so there are always at least
            // two characters to cut.
            err.setLength(err.length() - 2);

            return new Result(1, err.toString());
        }

        if (mainOesFiles != null && mainOesFiles.isEmpty()) {
            return new Result(1,
                    "Процесс упаковки остановлен, так как ОЭС не найден. (Нет ни одного файла XML c подходящей структурой)");
        }

        // A single report always forces mode 2, whatever the caller asked for.
        if (mainOesFiles != null && mainOesFiles.size() == 1) {
            log.info(
                    "упаковка ТАЛК: автоматическое переключение на режим синглформ - присутствует только 1 файл отчета");
            packageOptionId = 2;
        }

        StringBuilder errorMsgs = new StringBuilder();
        // вариант упаковки 1: несколько файлов ОЭС в одном пакете
        if (packageOptionId == 1) {
            // Several reports can share one package only when there are no accompanying files.
            if (mainOesFiles != null && mainOesFiles.size() > 1 && otherFiles != null && !otherFiles.isEmpty()) {
                log.error(
                        "Если к файлу отчёта (ОЭС) приложены сопроводительные файлы, то в заархивированном пакете отчётности может быть только один файл отчёта.");
                return new Result(1,
                        "Процесс упаковки остановлен: если к файлу отчёта (ОЭС) приложены сопроводительные файлы, то в заархивированном пакете отчётности может быть только один файл отчёта. Переключитесь на режим упаковки в отдельные файлы.");
            }
            List<Oes> oesList = new ArrayList<>();
            // читаем информацию из ОЭС
            for (Path oesFile : mainOesFiles) {
                Oes oes = new Oes();
                oes.setOesFilePath(oesFile);
                // In mode 1 every report gets empty lists, so attorney files are not attached.
                oes.setAttorneyFiles(new ArrayList<>());
                oes.setOtherFiles(new ArrayList<>());
                oesList.add(oes);
                try {
                    OesInfo oesInfo = TransportPackageUtils.readOesInfo(oesFile);
                    oes.setOesInfo(oesInfo);
                } catch (CantReadOesFileException e) {
                    // One unreadable report aborts the whole call before the temporary directories
                    // are removed.
                    throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
                }

            }
            try {
                processingListOesFromDiskMultiform(operId, oesList, signers, null, 2);
            } catch (CreateTaLkNoFileException | OesFileException e) {
                errorMsgs.append(e.getMessage());
            }
        } else if (packageOptionId == 2) {
            CreateTaLkNoSignOrEcryptException createTaLkNoSignOrEcryptException = null;
            for (Path oesFile : mainOesFiles) {
                // чтение информации из оэс файла
                try {
                    OesInfo oesInfo = TransportPackageUtils.readOesInfo(oesFile);
                    String pc_route = null;
                    // Only this OKUD gets a route. Every other report is processed with a null
                    // route.
                    if (oesInfo.getOkud() != null && oesInfo.getOkud().equals("0409310")) {
                        pc_route = "Zadacha_113";
                    }
                    Oes oes = new Oes();
                    oes.setOesInfo(oesInfo);
                    oes.setOesFilePath(oesFile);
                    // Every report in mode 2 shares the same attorney and attachment list
                    // instances.
                    oes.setAttorneyFiles(attorneyFiles);
                    oes.setOtherFiles(otherFiles);
                    processingOneOesFromDisk(operId, oes, signers, pc_route, 2);
                } catch (CreateTaLkException e) {
                    // A failure on one report is recorded, and the remaining reports are still
                    // processed.
                    log.error("", e);
                    errorMsgs.append("Результат обработки файла ").append(oesFile.getFileName()).append(": ")
                            .append(e.getMessage()).append("; ");
                } catch (CreateTaLkNoFileException | CantReadOesFileException | OesFileException e) {
                    errorMsgs.append(e.getMessage());
                } catch (CreateTaLkNoEncryptException | CreateTaLkNoSignException e) {
                    // запоминаем последнюю ошибку подписания/шифрования и выбрасываем её после обработки всех файлов
                    createTaLkNoSignOrEcryptException = e;
                } catch (Exception e) {
                    throw e;
                }
            }
            // This is thrown before cleanup, so the temporary directories stay and messages
            // gathered in errorMsgs are not returned.
            if (createTaLkNoSignOrEcryptException != null) {
                throw createTaLkNoSignOrEcryptException;
            }
            log.info("Конец: Создание ТА ЛК");
        } else {
            // Any option other than 1 or 2 produces no packages but still runs cleanup.
            errorMsgs.append("Недопустимый вариант упаковки.");
        }

        try {
            for (Path path : paths) {
                // The whole parent directory is removed, including files that were not passed in.
                // The exists check skips parents already deleted for an earlier path.
                if (path.toFile().getParentFile().exists()) {
                    FileUtils.cleanDirectory(path.toFile().getParentFile());
                    FileUtils.deleteDirectory(path.toFile().getParentFile());
                }
            }
        } catch (IOException e) {
            // The first IOException stops deleting the remaining directories. It is only logged
            // and does not change the result.
            log.error("Ошибка при удалении файлов из временной директории", e);
        }

        // Code 0 means every report succeeded. Any collected message gives code 1.
        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован(ы).");
        } else {
            return new Result(1, errorMsgs.toString());
        }
    }
}
