package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignOrEcryptException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.Oes;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.tpkg.SignOptionService;
import ru.ixravik.uc.uccontainer.service.tpkg.TALKSignService;

@Service
public class PrepareTaLkServiceImpl implements PrepareTaLkService {

    private final static Logger log = LoggerFactory.getLogger(PrepareTaLkServiceImpl.class);

    private final LoggerAPIService loggerAPIService;
    private final ProfileDBService profileDBService;
    private final TpkgOutRepo tpkgOutRepo;
    private final TALKSignService talkSignService;
    private final ReportRepository reportRepository;
    private final ReportReestrAPIService reportReestrAPIService;
    private final SignOptionService signOptionService;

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
        log.info("Упаковка ТА ЛК из БД. Начало.");

        List<Path> files = new ArrayList<>();
        List<Path> otherFiles = new ArrayList<>();
        List<Boolean> attorneys = new ArrayList<>();

        Path oesFilePath;
        try {
            oesFilePath = reportReestrAPIService.getStoredReportFile(report);
            // Only a .zip file is unpacked. Any other path, including null, is used as the OES
            // file as it stands, with no extra files.
            if (oesFilePath != null && oesFilePath.getFileName().toString().toLowerCase().endsWith(".zip")) {
                //добавим архив в список на распаковку
                files.add(oesFilePath);
                // This flag list is kept at the same index as files, one entry per archive.
                attorneys.add(false);

                //распакуем файл
                Lists newLists = unpackZips(files, attorneys);
                // The first OES found among the unpacked entries becomes the main file, and the
                // rest are attached as other files.
                oesFilePath = seekFirstOES(newLists.getPaths());
                for (Path path : newLists.getPaths()) {
                    // Compares Path references, not path values, so only the very instance
                    // returned by seekFirstOES is kept out of otherFiles; every other unpacked
                    // entry goes along as an extra file.
                    if (oesFilePath != path) {
                     otherFiles.add(path);
                    }
                }
            }
        } catch (ReportReestrAPIException e) {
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

            // The signing scheme is checked only when useSignOption is set. It is checked after
            // unpacking and before anything is packaged.
            if(useSignOption && !signOptionService.isCorrectSignOption(signOptionId)) {
                log.error("Incorrect signOptionId:{}", signOptionId);
                throw new CreateTaLkException("Ошибочная схема подписания отчета  id отчета = " + report.getId());
            }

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
            return new Result(1, "Ошибка доупаковки: не передан список упаковок для доупаковки.");
        }

        // The command-line tool is checked once, before any package is touched.
        if (!profileDBService.isCryptoCPSet()) {
            return new Result(1, "Ошибка доупаковки: Некорректный файл/путь к файлу утилиты командной строки.");
        }

        boolean isNeedSign = false;

        //поочередная доупаковка пакетов
        for (Integer id : ids) {

            // Unknown ids are logged and skipped, not treated as an error.
            TpkgOut tpkgOut = tpkgOutRepo.findById(id);
            if (tpkgOut != null) {
                try {
                    additionalPackagingOnePackage(tpkgOut);
                } catch (CreateTaLkException e) {
                    // The first failing package stops the loop. Packages already handled stay
                    // repackaged, and the remaining ids are not touched.
                    return new Result(1, "Ошибка доупаковки: " + e.getMessage());
                }
                // The state is read after the package was processed, so it reflects what
                // repackaging left behind rather than the state on entry.
                if (tpkgOut.getStateId().intValue() == 5) {
                    isNeedSign = true;
                }
            } else {
                log.error("Не найден ТА ЛК с идентификатором = " + id);
            }
        }

        // One package still needing a signature makes the whole call an error, even if the others
        // succeeded.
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
            // The public certificate is checked only after every package has already been
            // processed.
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
        // Each package gets its own logged action, and every exit path below closes it.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_REPACK_TA.id(), ShellAction.getExtName(),
                ShellAction.getVersion());

        // Objects.equals lets a null state fall through to packing without signing.
        if (Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_SIGN.getId())) {
            //если требуется подписание
            log.info("need sign {}", tpkgOut);
            loggerAPIService.logEvent(operId, this.getClass().getName(),
                    "Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется подписание.",
                    EventStates.EXECUTED.Id());
            // добавим подпись
            try {
                talkSignService.sign(operId, tpkgOut);
            } catch (CreateTaLkNoSignException e) {
                // The action is closed as failed before the exception is wrapped, so it is not
                // left open.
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

}
