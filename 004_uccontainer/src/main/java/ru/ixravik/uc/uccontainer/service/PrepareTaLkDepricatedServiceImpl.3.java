package ru.ixravik.uc.uccontainer.service;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignOrEcryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkOptionIdException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;

@Service
@Deprecated
public class PrepareTaLkDepricatedServiceImpl implements PrepareTaLkDepricatedService {

    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkDepricatedServiceImpl.class);

    @Autowired private TpkgOutRepo tpkgOutRepo;
    @Autowired
    private ReportRepository reportRepository;
    @Autowired
    private LoggerAPIService loggerAPIService;
    @Autowired
    private ProfileDBService profileDBService;
    @Autowired
    private ReportReestrAPIService reportReestrAPIService;

    /**
     * Returns the route shared by all reports, compared case-insensitively and keeping the first
     * report's spelling. Returns null for an empty list, when the first report has no route, or
     * when the common route is empty. A later report with a null or different route throws.
     */
    private String computeRoute(List<Report> reports) throws CreateTaLkException {

        String route = null;
        for (Report report : reports) {
            if (route == null && report.getPcRoute() != null)
                route = report.getPcRoute();
            else if ((route == null) && (report.getPcRoute() == null))
                return null;
            else if ((route != null) && (!route.equalsIgnoreCase(report.getPcRoute())))
                throw new CreateTaLkException("Отчеты имеют не одинаковые маршруты, их упаковка в один ТА невозможна.");
            else if ((route != null) && (report.getPcRoute() == null))
                return null;
        }
        if ((route != null) && (route.isEmpty())) return null;
        return route;
    }

    /**
     * Формирует ta lk из отчетов, хранящихся в БД.
     *
     * @param reportIds массив id отчетов, хранящихся в БД
     * @param packageOptionId опция упаковки ta/lk: 1 - multiform; 2 - singleform
     * @param signers массив id подписантов
     * @return результат формирования ta
     */
    @Override
    public Result createTaLkFromDbWithSigners(int[] reportIds, int packageOptionId, int[] signers) {
        // The action is begun before the option is checked, so every branch, including an invalid
        // option, must call endAction with its result.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DB.id(), ShellAction.getExtName(), ShellAction.getVersion());

        // If multiform packing throws CreateTaLkOptionIdException, the same reports are repacked
        // one per package under the same operId. endAction is still called only once.
        if (packageOptionId == 1) {
            try {
                Result result = createTaLkFromDbWithSignersMultiform(operId, reportIds, signers);
                loggerAPIService.endAction(operId, result);
                return result;
            } catch (CreateTaLkOptionIdException e) {
                log.warn(e.getMessage());
                Result result = createTaLkFromDbWithSignersSingleform(operId, reportIds, signers);
                loggerAPIService.endAction(operId, result);
                return result;
            }
        } else if (packageOptionId == 2) {
            Result result = createTaLkFromDbWithSignersSingleform(operId, reportIds, signers);
            loggerAPIService.endAction(operId, result);
            return result;
        } else {
            Result result = new Result(1, "Недопустимый вариант упаковки.");
            loggerAPIService.endAction(operId, result);
            return result;
        }
    }

    /** Пакует все отчеты в один ТА ЛК
     *
     * @param operId - ид операции, связанной с процессом упаковки
     * @param reportIds - массив id отчетов
     * @return status
     * @throws CreateTaLkOptionIdException - для пересоздания ta/lk в отдельных упаковках
     */
    private Result createTaLkFromDbWithSignersMultiform(long operId, int[] reportIds, int[] signers) throws CreateTaLkOptionIdException {

        List<Integer> packageIds = new ArrayList<>();
        StringBuilder errorMsgs = new StringBuilder();

        List<Report> reports = new ArrayList<>();

        // Reports missing from the database are skipped with a message. The rest are still packed
        // together, but the result is then code 1.
        for (Integer reportId : reportIds) {
            Optional<Report> reportOpt = reportRepository.findById(reportId.longValue());
            if (reportOpt.isPresent()) {
                Report report = reportOpt.get();
                reports.add(report);
            } else {
                log.error("Результат упаковки отчета с id = " + reportId + ": ОЭС не найден.");
                errorMsgs.append("ОЭС не найден.");
            }
        }

        try {

            int tpkgId = processListOesFromDbMultiform(operId, reports, signers);
            packageIds.add(tpkgId);

        } catch (CreateTaLkException |CreateTaLkNoFileException | OesFileException e) {
            String msg = String.format("Результат упаковки отчета: %s; ", e.getMessage());
            log.error("reports {} " + reports);
            log.error(msg, e);
            errorMsgs.append(msg);
        } catch (CreateTaLkNoSignOrEcryptException e) {
            log.warn(e.getMessage());
            return new Result(3, e.getMessage(), packageIds);
        }

        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован.", packageIds);
        } else {
            return new Result(1, errorMsgs.toString(), packageIds);
        }
    }

    /**
     * Формирует отдельный ТА ЛК для каждого отчета из БД
     *
     * @return результат формирования ТА
     */
    private Result createTaLkFromDbWithSignersSingleform(long operId, int[] reportIds, int[] signers) {
        List<Integer> packageIds = new ArrayList<>();

        StringBuilder errorMsgs = new StringBuilder();

        CreateTaLkNoSignOrEcryptException createTaLkNoSignOrEcryptException = null;

        // Each report is packed on its own, and one failure does not stop the others.
        for (Integer reportId : reportIds) {
            Optional<Report> reportOpt = reportRepository.findById(reportId.longValue());

            try {
                if (reportOpt.isPresent()) {
                    int tpkgId = processOneOesFromDb(operId, reportOpt.get(), signers); // обработаем ОЭС из БД
                    packageIds.add(tpkgId);
                } else {
                    log.error("Результат упаковки отчета с id = " + reportId + ": ОЭС не найден.");
                    errorMsgs.append("Отчет не найден в базе данных.");
                }
            } catch (CreateTaLkException e) {
                log.error("", e);
                errorMsgs.append("Результат обработки файла ");
                // reportOpt is present here, because processOneOesFromDb is called only in the
                // present branch.
                errorMsgs.append(reportOpt.get().getFileName()).append(": ").append(e.getMessage()).append("; ");
            } catch (CreateTaLkNoFileException | OesFileException e) {
                errorMsgs.append(e.getMessage());
            } catch (CreateTaLkNoSignOrEcryptException e) {
                // Only the last such exception is kept, and the loop goes on with the remaining
                // reports.
                createTaLkNoSignOrEcryptException = e;
                loggerAPIService.logEvent(operId, "Упаковка ТАЛК в отдельные упаковки", e.getMessage(), EventStates.WARNING.Id());
            }
            // Logged for every report, including ones that were missing or failed.
            loggerAPIService.logEvent(operId, "Упаковка ТАЛК в отдельные упаковк", "Упакован ОЭС", EventStates.EXECUTED.Id());
        }

        // Code 3 takes priority over any collected errors. packageIds still lists the packages
        // that were built.
        if (createTaLkNoSignOrEcryptException != null) {
            return new Result(3, createTaLkNoSignOrEcryptException.getMessage(), packageIds);
        }

        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован(ы).", packageIds);
        } else {
            return new Result(1, "Ошибка формирования ТА:" + errorMsgs.toString(), packageIds);
        }
    }

    /** Обрабатывает один отчет полученный из БД
     *
     * @param operId - ид операции, связанной с процессом упаковки
     * @param report - отчет из БД
     * @param signers - массив id подписантов
     * @return tpkgid
     * @throws CreateTaLkException
     * @throws CreateTaLkNoFileException
     * @throws OesFileException
     * @throws CreateTaLkNoSignOrEcryptException
     */
    private int processOneOesFromDb(long operId, Report report, int[] signers) throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignOrEcryptException {

        log.info("Упаковка ТА ЛК из БД. Начало.");

        List<Path> files = new ArrayList<>();
        List<Path> otherFiles = new ArrayList<>();
        List<Boolean> attorneys = new ArrayList<>();

        Path oesFilePath;

        try {
            // Получаем файл отчета из реестра отчетной информации
            oesFilePath = reportReestrAPIService.getStoredReportFile(report);

            // A zip from the registry is unpacked. The first OES file found becomes the main file
            // and every other unpacked file goes into otherFiles.
            if (oesFilePath != null && oesFilePath.getFileName().toString().toLowerCase().endsWith(".zip")) {
                files.add(oesFilePath);
                // attorneys is kept in step with files, one flag per path. The archive itself is
                // not an attorney file.
                attorneys.add(false);

                Lists newLists = unpackZips(files, attorneys);
                oesFilePath = seekFirstOES(newLists.getPaths());

                for (Path path : newLists.getPaths()) {
                    if (oesFilePath != path)
                        otherFiles.add(path);
                }
            }
        } catch (ReportReestrAPIException e) {
            // All registry, unpacking and read failures become CreateTaLkException carrying the
            // report id, which the single-form caller reports with the file name.
            log.error("Не удалось получить файл отчета из реестра отчетной информации: ", e);
            throw new CreateTaLkException("Не удалось получить файл отчета из реестра отчетной информации.id отчета = " + report.getId() + ": " + e.getMessage());
        } catch (IOException e) {
            log.error("Не удалось распаковать файл отчета, полученный из реестра отчетной информации:", e);
            throw new CreateTaLkException("Не удалось распаковать файл отчета, полученный из реестра отчетной информации. id отчета = " + report.getId());
        } catch (CantReadOesFileException e) {
            log.error("Не удалось прочитать файл отчета, полученный из реестра отчетной информации:", e);
            throw new CreateTaLkException("Не удалось прочитать файл отчета, полученный из реестра отчетной информации. id отчета = " + report.getId());
        }

        try {
            // обработаем полученный файл отчета
            Oes oes = new Oes();
            oes.setOesFilePath(oesFilePath);
            oes.setReportId(report.getId());
            oes.setOtherFiles(otherFiles);
            // Reports taken from the database never carry attorney files.
            oes.setAttorneyFiles(new ArrayList<>());

            int tpkgId = processingOneOesFromDisk(operId, oes, signers, report.getPcRoute(), 1);

            // после упаковки отчета меняем статус на PACKED
            // если статус отчета уже PACKED, то в DAO не заходим
            if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                report.setStatusReport(StatusReport.PACKED.getCode());
                reportRepository.save(report);
            }

            log.info("Упаковка ТА ЛК из БД. Конец.");
            return tpkgId;

        } catch (CreateTaLkNoSignOrEcryptException e) {
            // после упаковки отчета меняем статус на PACKED
            // если статус отчета уже PACKED, то в DAO не заходим
            if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                report.setStatusReport(StatusReport.PACKED.getCode());
                reportRepository.save(report);
            }
            // Rethrown after the status update, so the caller still returns code 3 for this
            // report.
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Выполняет доупаковку архивов TA/LK.
     *
     * @param ids идентификаторы архивов для доупаковки
     * @return результат доупаковки
     */
    @Override
    public Result additionalPackaging(Integer[] ids) {
        // An empty array passes this check. It then skips the loop and goes straight to the public
        // certificate check.
        if (ids == null) {
            return new Result(1, "Ошибка доупаковки: не передан список упаковок для доупаковки.");
        }

        // проверяем наличие утилиты командной строки
        if (!profileDBService.isCryptoCPSet())
            return new Result(1, "Ошибка доупаковки: Некорректный файл/путь к файлу утилиты командной строки.");

        boolean isNeedSign = false;
        for (Integer id : ids) {
            TpkgOut tpkgOut = tpkgOutRepo.findById(id);
            if (tpkgOut != null) {
                try {
                    additionalPackagingOnePackage(tpkgOut);
                } catch (CreateTaLkException e) {
                    // The first failure aborts the remaining ids. Packages handled before it are
                    // not rolled back.
                    return new Result(1, "Ошибка доупаковки: " + e.getMessage());
                }

                // The state is read after this package has been repacked.
                if (tpkgOut.getStateId().intValue() == 5) {
                    isNeedSign = true;
                }
            } else {
                // Unknown ids are only logged and do not make the result fail.
                log.error("Не найден ТА ЛК с идентификатором = " + id);
            }
        }

        // если упаковки требуют подписи
        if (isNeedSign) {
            String mes = "";
            // нет ни одного сертификата
            if (!profileDBService.isAnyPrivateCertFileSet()) {
                mes = "Нет данных ни по одному личному сертификату для подписи. ";
            }
            // неполный комплект ЭЦП
            if (ids.length > 1)
                mes = mes + "Выбранные ТА ЛК содержат не полный комплект требуемых ЭЦП.";
            else
                if (ids.length == 1)
                    mes = mes + "ТА ЛК содержит не полный комплект требуемых ЭЦП.";
            // Returns code 0 even when signatures are incomplete. Only the message carries the
            // warning.
            return new Result(0, mes);
        } else {
            // проверяем наличие публичного сертификата
            if (!profileDBService.isPublicCertFileSet())
                return new Result(0, "Некорректный файл/путь к файлу публичного сертификата.");
        }

        return new Result(0, "Доупаковка выполнена.");
    }
}
