package ru.ixravik.uc.uccontainer.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignOrEcryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkOptionIdException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.exception.SignEmptyOptionException;
import ru.ixravik.uc.uccontainer.exception.SignOptionException;
import ru.ixravik.uc.uccontainer.exception.SignOptionMismatchException;
import ru.ixravik.uc.uccontainer.model.db.PluginEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.tpkg.PrepareTaLkConveyorService;
import ru.ixravik.uc.uccontainer.service.tpkg.SignOptionService;

@Service
public class PrepareTaLkServiceImpl implements PrepareTaLkService {

    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkServiceImpl.class);

    private final ReportRepository reportRepository;
    private final LoggerAPIService loggerAPIService;

    private final SignOptionService signOptionService;


    private final ReportReestrAPIService reportReestrAPIService;

    private final PrepareTaLkConveyorService prepareTaLkConveyorService;

    /**
     * Упаковка ТА ЛК для каждого отчета по отдельности
     * @param operId            идентификатор операции
     * @param reportIds         список идентификаторов отчетов
     * @param useSignOption     использовать вариант подписания
     * @param signOptionIdOuter вариант подписания, выбранный при упаковке
     * @param signTypeRoles     список кодов типов подписантов и ролей
     * @param isUiShell         признак вызова из UI
     * @return сообщение результата
     */

    private Result createTaLkFromDbSingleform(long operId,
                                              Long[] reportIds,
                                              boolean useSignOption,
                                              Long signOptionIdOuter,
                                              Integer[] signTypeRoles,
                                              boolean isUiShell) {
        List<Integer> packageIds = new ArrayList<>();
        StringBuilder errorMsgs = new StringBuilder();
        for (Long reportId : reportIds) {
            Optional<Report> reportOpt = reportRepository.findById(reportId);
            try {
                // The outer option is re-read for every report, so an option taken from one
                // report's registry entry never carries over to the next report.
                Long signOptionId = signOptionIdOuter;
                if (reportOpt.isPresent()) {
                    Report report = reportOpt.get();
                    Integer[] sigIds;
                    if (useSignOption) {
                        // Without a chosen option and without one stored on the report, the whole
                        // batch stops with code 2; later reports are not packed and the ids
                        // already built are not returned.
                        if (signOptionId == null && report.getSignOptionId() == null) {
                            String msg = "Нет информации о варианте(схеме) подписания отчета. Схема подписания д.б. задана до упаковки отчета. id=" + report.getId();
                            log.warn(msg);
                            return new Result(2, msg);
                        }
                        if (signOptionId == null && report.getSignOptionId() != null) {
                            signOptionId = report.getSignOptionId();
                        }
                        sigIds = signOptionService.getArraySigners(signOptionId);
                    } else { // without option
                        signOptionId = null;
                        // Without a signing scheme, the signer roles must be given explicitly; a
                        // null or empty array fails this report only.
                        if (signTypeRoles == null || signTypeRoles.length <= 0) {
                            log.error("No use schema, but no signers list.");
                            throw new CreateTaLkException("Для упаковки без использования схемы требуется задать роли подписантов");
                        } else {
                            sigIds = signTypeRoles;
                        }
                    }


                    // Only KO and CONVEYOR reports are packed; a report of any other plugin adds
                    // no package id and no error message.
                    if (report.getPluginId().equals(PluginEnum.KO.getPluginId())) {
                        packageIds.add(processOneOesFromDb(operId, report, sigIds, signOptionId, useSignOption, isUiShell));
                    } else if (report.getPluginId().equals(PluginEnum.CONVEYOR.getPluginId())) {
                        packageIds.add(prepareTaLkConveyorService.processOneOesFromDb(operId, report, sigIds, signOptionId, useSignOption, isUiShell));
                    }
                } else {
                    // A missing report counts as an error, so the batch ends with code 1 even if
                    // every other report was packed.
                    log.error("Результат упаковки отчета с id = " + reportId + ": ОЭС не найден.");
                    errorMsgs.append("ОЭС не найден.");
                }

            } catch (CreateTaLkException | CreateTaLkNoFileException | OesFileException e) {
                String msg = String.format("Результат упаковки отчета: %s; ", e.getMessage());
                log.error("report id = " + reportId);
                log.error(msg, e);
                errorMsgs.append(msg);
            } catch (CreateTaLkNoSignOrEcryptException e) {
                log.warn(e.getMessage());
                return new Result(3, e.getMessage());
            } catch (SignOptionException e) {
                log.error("get signers exception:", e);
                return new Result(1, e.getMessage());
            }
        }
        // Code 0 only when no report added an error; otherwise code 1 with the collected messages
        // and the ids that were built.
        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован(ы).", packageIds);
        } else {
            return new Result(1, errorMsgs.toString(), packageIds);
        }
    }


    /**
     * Упаковка нескольких отчетов в один ТА ЛК
     * @param operId        идентификатор операции
     * @param reportIds     список идентификаторов отчетов
     * @param useSignOption использовать вариант подписания из реестра
     * @param signOptionId  вариант подписания
     * @param signTypeRoles список кодов типов подписантов и ролей
     * @param isUiShell     признак вызова из UI
     * @return сообщение результата
     */
    private Result createTaLkFromDbMultiform(long operId,
                                             Long[] reportIds,
                                             boolean useSignOption,
                                             Long signOptionId,
                                             Integer[] signTypeRoles,
                                             boolean isUiShell) throws CreateTaLkOptionIdException {
        log.info("createTaLkFromDbMultiform reportIds={}, signOptionId={}", reportIds, signOptionId);
        List<Integer> packageIds = new ArrayList<>();
        StringBuilder errorMsgs = new StringBuilder();
        List<Report> reports = null;
        Integer[] sigIds;
        try {
            reports = reportReestrAPIService.getReportsByIds(reportIds);
            // All reports are checked before any signer lookup, so one CONVEYOR report rejects the
            // whole multiform request; this exception goes to the caller instead of becoming a
            // Result.
            for (Report report : reports) {
                if (report.getPluginId().equals(PluginEnum.CONVEYOR.getPluginId())) {
                    throw new CreateTaLkOptionIdException("Расширение Конвейер не предполагает упаковку мультиформ");
                }
            }

            if (useSignOption) {
                // With no option chosen, one common option is derived from all the reports;
                // differing options raise the mismatch handled below.
                if (signOptionId == null) {
                    signOptionId = signOptionService.getSignOption(reports);
                }
                sigIds = signOptionService.getArraySigners(signOptionId);
            } else { // without option
                signOptionId = null;
                sigIds = signTypeRoles;
            }
        } catch (ReportReestrAPIException e) {
        log.error("error while get report from DB:", e);
        loggerAPIService.logEvent(
                operId,
                "Упаковка ТАЛК в один файл",
                e.getMessage(),
                EventStates.ACTION_ERROR.Id());
            return new Result(1, e.toString());
        } catch (SignOptionException e) {
            log.error("error while get sign option:", e);
            loggerAPIService.logEvent(
                    operId,
                    "Упаковка ТАЛК в один файл",
                    e.getMessage(),
                    EventStates.ACTION_ERROR.Id());
            return new Result(1, e.toString());
        } catch (SignEmptyOptionException e) {
            log.warn("while get sign option:", e);
            loggerAPIService.logEvent(
                    operId,
                    "Упаковка ТАЛК в один файл",
                    e.getMessage(),
                    EventStates.WARNING.Id());
            return new Result(2, "Не задана схема подписания в реестре отчетной информации. Необходимо задать схему подписания вручную.");
        } catch (SignOptionMismatchException e) {
            log.warn("sign option mismatch:{}", e.getMessage());
            List<SignTypeRole> signTypeRoleList = signOptionService.getMultiSigners(reports);
            loggerAPIService.logEvent(
                    operId,
                    "Упаковка ТАЛК в один файл",
                    e.getMessage(),
                    EventStates.WARNING.Id());
            return new Result(2, "Схемы подписания у разных отчетов разные. Необходимо задать роли подписантов вручную.", signTypeRoleList);
        }
        try {
            // All reports go into one package, so packageIds holds at most one id.
            int tpkgId = processListOesFromDbMultiform(operId, reports, sigIds, signOptionId, isUiShell);
            packageIds.add(tpkgId);
        } catch (CreateTaLkException | CreateTaLkNoFileException | OesFileException e) {
            String msg = String.format("Результат упаковки отчета: %s; ", e.getMessage());
            log.error("reports: {} ", reports);
            log.error(msg, e);
            errorMsgs.append(msg);
        } catch (CreateTaLkNoSignOrEcryptException e) {
            log.warn(e.getMessage());
            // Code 3 returns packageIds too, which is still empty at this point.
            return new Result(3, e.getMessage(), packageIds);
        }
        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован.", packageIds);
        } else {
            return new Result(1, errorMsgs.toString(), packageIds);
        }
    }

}
