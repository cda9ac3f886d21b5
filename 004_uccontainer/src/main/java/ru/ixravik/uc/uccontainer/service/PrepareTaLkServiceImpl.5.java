package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import ru.ixravik.uc.uccontainer.model.Oes;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.tpkg.SignOptionService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

@Service
public class PrepareTaLkServiceImpl implements PrepareTaLkService {

    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkServiceImpl.class);

    private final TpkgOutRepo tpkgOutRepo;
    private final LoggerAPIService loggerAPIService;

    private final SignOptionService signOptionService;

    @Override
    public void packToMatrixAndEncrypt(long operId, TpkgOut outTpkg) throws CreateTaLkException {
        // проверим, что состояние тпакета требует шифрования
        if (Objects.equals(outTpkg.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            loggerAPIService.logEvent(operId,
                    this.getClass().getName(),
                    "Проверка статуса ТА:"+ outTpkg.getFileName() +" требуется шифрование.",
                    EventStates.EXECUTED.Id());

            try {
                // Encryption and moving both work on the matrix file built first; on
                // EcnryptTALKException the event and the action are closed as failed before
                // rethrowing.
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
            }
        }
    }

    @Override
    public void removePrefixFromFileNameForConveyor(TpkgOut tpkgOut) {
        if (Objects.equals(tpkgOut.getTaskId(), TpkgTaskEnum.CONVEYOR.getId())) {
            final String newFileName = MyFileUtils.removePrefix(tpkgOut.getFileName(), "arch_");
            // The entity is saved only when the prefix was actually removed; a name differing only
            // in case is not written.
            if (!tpkgOut.getFileName().equalsIgnoreCase(newFileName)){
                tpkgOut.setFileName(newFileName);
                tpkgOutRepo.update(tpkgOut);
            }
        }
    }

    @Override
    public String getFileNameForConveyor(TpkgOut tpkgOut) {
        if (Objects.equals(tpkgOut.getTaskId(), TpkgTaskEnum.CONVEYOR.getId())) {
            // Same name as removePrefixFromFileNameForConveyor produces, but the entity is neither
            // changed nor saved.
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
        log.info("Begin: create TALK");
        // The null check comes first so isCorrectSignOption is never called with a null id.
        if (showSignOptionConfig && signOptionId == null) {
            log.info("no signOptionId set, returning to web");
            return new Result(2, "Не задан вариант подписания");
        }

        if (showSignOptionConfig && !signOptionService.isCorrectSignOption(signOptionId)) {
            log.error("Incorrect signOptionId:{}", signOptionId);
            return new Result(1, "Задан неверный вариант подписания");
        }

        // создадим списки файлов под каждую задачу
        List<Path> mainOesFiles = new ArrayList<>();
        List<Path> attorneyFiles = new ArrayList<>();
        List<Path> otherFiles = new ArrayList<>();
        List<Path> errFiles = new ArrayList<>();
        boolean isOes;
        // attorneys is read by the same index as paths and must have an entry for every path.
        for (int i=0; i<paths.size(); i++) {
            Path filePath = paths.get(i);
            log.info("обработка файла " + filePath);
            isOes = false;
            try {
                // A failed structure check counts the file as non-OES, so it falls into the
                // attorney or other lists.
                isOes = TransportPackageUtils.isOesFile(filePath);
            } catch (CheckOesFileStructureException e) {
                // файл не считается ОЭС
            }
            if (isOes) {
                // An XML report flagged as an attorney file is still added to the main list, but
                // the errFiles check below stops packaging before it is used.
                if (attorneys.get(i)) errFiles.add(filePath);
                mainOesFiles.add(filePath);
            } else {
                if (attorneys.get(i)) attorneyFiles.add(filePath);
                else otherFiles.add(filePath);
            }
        }

        // файл ОЭС отмечен как доверенность
        if (!errFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как данные файлы одновременно являются как основными файлами ОЭС так и файлами доверенностей ");
            errFiles.forEach(path -> {
                err.append(path.getFileName().toString()).append(", ");
            });
            // Drops the trailing ", "; errFiles is non-empty here, so at least one name and
            // separator were appended.
            err.setLength(err.length() - 2);
            return new Result(1, err.toString());
        }

        if (mainOesFiles.isEmpty())
            return new Result(1, "Процесс упаковки остановлен, так как ОЭС не найден. (Нет ни одного файла XML c подходящей структурой)");

        if (mainOesFiles.size() == 1) {
            log.info("упаковка ТАЛК: автоматическое переключение на режим синглформ - присутствует только 1 файл отчета");
            // A single report always uses the single-form branch, whatever packaging option the
            // caller passed.
            packageOptionId = 2;    // синлглформ если 1 файл отчета
        }

        StringBuilder errorMsgs2 = new StringBuilder();
        if (packageOptionId == 1) {
            // пакуем в мультиформ - все отчеты в одном пакете
            if (mainOesFiles.size() > 1 && !otherFiles.isEmpty()) {
                // предусловие: можно ли вообще паковать мультиформ в одном пакете?
                log.error("Если к файлу отчёта (ОЭС) приложены сопроводительные файлы, то в заархивированном пакете отчётности может быть только один файл отчёта.");
                return new Result(1, "Процесс упаковки остановлен: если к файлу отчёта (ОЭС) приложены сопроводительные файлы, то в заархивированном пакете отчётности может быть только один файл отчёта. Переключитесь на режим упаковки в отдельные файлы.");
            }

            OesInfo oesInfo;
            List<Oes> oesList = new ArrayList<>();
            for (Path oesFile : mainOesFiles) {
                Oes oes = new Oes();
                oes.setOesFilePath(oesFile);
                // кладем доверенности в только 1 первый оес
                oes.setAttorneyFiles(attorneyFiles);
                // Reset after each report so the attorney files go into the first report's package
                // only; every later report gets an empty list.
                attorneyFiles = new ArrayList<>();
                // No accompanying files in multiform; the guard above ensures otherFiles is empty
                // on this path anyway.
                oes.setOtherFiles(new ArrayList<>());
                oesList.add(oes);
                try {
                    // Чтение заголовка отчета в файле
                    oesInfo = TransportPackageUtils.readOesInfo(oesFile);
                    oes.setOesInfo(oesInfo);
                } catch (CantReadOesFileException e) {
                    // In multiform one unreadable report aborts the whole call, while single-form
                    // collects the read error and continues with the next file.
                    throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
                }
            }
            try {
                processingListOesFromDiskMultiform(operId, oesList, signers, signOptionId, null, 2, isUiShell);
            } catch (CreateTaLkNoFileException | OesFileException e) {
                errorMsgs2.append(e.getMessage());
            }
        } else if (packageOptionId == 2) {
            // пакуем в синглфом - каждый свой пакет
            OesInfo oesInfo;
            String pc_route;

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
                    // In single-form every report's package receives the same attorney and
                    // accompanying files.
                    oes.setAttorneyFiles(attorneyFiles);
                    oes.setOtherFiles(otherFiles);

                    processingOneOesFromDisk(operId, oes, signers, signOptionId, pc_route, 2, isUiShell);
                } catch (CreateTaLkException e) {
                    log.error("", e);
                    errorMsgs2.append("Результат обработки файла ").append(oesFile.getFileName()).append(": ").append(e.getMessage()).append("; ");
                } catch (CreateTaLkNoFileException | CantReadOesFileException | OesFileException e) {
                    errorMsgs2.append(e.getMessage());
                } catch (CreateTaLkNoEncryptException | CreateTaLkNoSignException e) {
                    // Only the last sign or encrypt failure is kept; it is rethrown after all
                    // reports are tried, so the temp cleanup and endAction below do not run then.
                    createTaLkNoSignOrEcryptException = e;
                }
            }
            if (createTaLkNoSignOrEcryptException != null) {
                throw createTaLkNoSignOrEcryptException;
            }

            log.info("Конец: Создание ТА ЛК");

        } else {
            errorMsgs2.append("Недопустимый вариант упаковки.");
        }

        // Удаление временных каталогов с исходными файлами
        try {
            // Each input is expected to sit in its own temporary directory, which is removed
            // whole; the exists check skips a parent already deleted for an earlier file in it.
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
        // only on success.
        if (errorMsgs2.length() == 0) {
            loggerAPIService.endAction(operId, "ТА ЛК успешно сформирован(ы).", ActionStates.EXECUTED.Id());
            return new Result(0, "ТА ЛК успешно сформирован(ы).");
        } else
            return new Result(1, errorMsgs2.toString());


    }




}
