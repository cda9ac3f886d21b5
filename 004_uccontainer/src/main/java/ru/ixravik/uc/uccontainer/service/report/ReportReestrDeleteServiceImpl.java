/*
 * Deletes reports in two ways: by marking them DELETED, or by removing archived reports from disk
 * and database. deleteReportInstances opens one logged action and walks the requested ids. A
 * report already in DELETED status goes to reportReestrService.deleteReportFinaly. A deletable
 * report is marked, together with its main report and that main report's whole nested tree, by
 * setDeleteOnAllLinkedReports, setDeleteOnNestedReports and setDeleteOnReport. Each marked report
 * is saved, logged and broadcast to the UI. deleteArchivedReportsOfTpkgOut selects the archived
 * reports of one outgoing package and passes them to deleteArchivedReports, which removes each
 * report's directory, then its row, then its receipts.
 */
package ru.ixravik.uc.uccontainer.service.report;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.exception.ArchiveSettingException;
import ru.ixravik.uc.uccontainer.exception.DeleteReportException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.notification.SseReportUiService;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Spring builds this service through its single constructor; all six collaborators are final and
 * are only read afterwards.
 */
@Service
public class ReportReestrDeleteServiceImpl implements ReportReestrDeleteService {

    private final static Logger log = LoggerFactory.getLogger(ReportReestrDeleteServiceImpl.class);

    private final LoggerAPIService loggerAPIService;
    private final ReportRepository reportRepository;
    /**
     * Used only for the final deletion of reports whose stored status is already DELETED.
     */
    private final ReportReestrService reportReestrService;
    private final AppSettingsService appSettingsService;
    private final ReceiptsService receiptsService;
    /**
     * Receives one broadcast per report whose status is changed here, so the UI can fetch the new
     * status.
     */
    private final SseReportUiService sseReportUiService;

    /**
     * Меняет статус отчета (отчетов) на DELETED; отчеты, уже имеющие статус DELETED,
     * удаляются окончательно
     *
     * @param ids - id отчетов, которые требуется перевести в статус DELETED
     * @return - Result с результатом операции
     */
    @Override
    public Result deleteReportInstances(Long[] ids) {
        log.info("start delete reports:{}", Arrays.toString(ids));
        // Every event logged during this call is attached to this operId, and every return path
        // below closes it with endAction exactly once.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_REP_DEL.id(), ShellAction.getExtName(), ShellAction.getVersion());
        // Only this list goes back to the caller inside Result; deletedReports only decides which
        // outcome code is chosen.
        List<Long> nonDeletedReports = new ArrayList<>();
        // Collects ids that were finally deleted or newly marked, including linked reports that
        // were not in the input array.
        List<Long> deletedReports = new ArrayList<>();
        for (Long id : ids) {
            Optional<Report> reportOptional = reportRepository.findById(id);
            if (reportOptional.isPresent()) {
                Report report = reportOptional.get();
                // A missing status aborts the whole batch: reports handled earlier stay marked or
                // deleted, and the returned list holds the ids already known as not deleted plus
                // this one.
                if (report.getStatusReport() == null) {
                    log.error("state of report {} not set!", id);
                    String msg = "Статус отчета " + id + " не задан, удаление невозможно.";
                    loggerAPIService.logEvent(operId, this.getClass().getName()
                            , msg, EventStates.ACTION_ERROR.Id());
                    nonDeletedReports.add(id);
                    loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                    return new Result(1, msg, nonDeletedReports);
                }
                // An id whose stored status is already DELETED is removed for good instead of
                // being marked a second time.
                if (report.getStatusReport().equals(RepStatusEnum.DELETED.getCode())) {
                    // отчет имеет заданный статус DELETED - значит ранее он вошел в операцию на удаление
                    log.info("delete report: report {} is finaly deleting", id);
                    // A failed final deletion is logged and the id is counted as not deleted; the loop
                    // moves on.
                    try {
                        reportReestrService.deleteReportFinaly(operId, report);
                        deletedReports.add(id);
                    } catch (ReportReestrException e) {
                        loggerAPIService.logEvent(operId, this.getClass().getName()
                                , "Отчет " + id + " полностью не удален. При удалении:" + e.getMessage(), EventStates.ACTION_ERROR.Id());
                        nonDeletedReports.add(id);
                    }
                    continue;
                }
                // текущий статус отчета не допускает удаление - отчет не удаляем, выдаем ошибку
                if (!ReportReestrUtils.isMaySetDeletedOnReport(report)) {
                    // Relies on status codes being ordered numerically: any status code equal to
                    // or above SENDED gets the "already sent" message; lower non-deletable codes
                    // fall through to the generic message.
                    if (report.getStatusReport() >= RepStatusEnum.SENDED.getCode()) {
                        log.error("delete report: report {} not set to been deleted because it sent", id);
                        String msg = "Удаление отчета невозможно, так как отчет " + id + " уже отправлен.";
                        loggerAPIService.logEvent(operId, this.getClass().getName()
                                , msg, EventStates.ACTION_ERROR.Id());
                        nonDeletedReports.add(id);
                        loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                        return new Result(1, msg, nonDeletedReports);
                    }
                    // Any other status that does not permit deletion also ends the batch with
                    // result code 1.
                    log.error("delete report: report {} not set to been deleted because current status not accrue report to be del", id);
                    String msg = "Статус отчета " + id + " не изменен, текущий статус не предполагает удаление отчета.";
                    loggerAPIService.logEvent(operId, this.getClass().getName()
                            , msg, EventStates.ACTION_ERROR.Id());
                    nonDeletedReports.add(id);
                    loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                    return new Result(1, msg, nonDeletedReports);
                }
                // ставим признак удаления на основной отчет и все связанные с ним
                setDeleteOnAllLinkedReports(operId, report, deletedReports);
            } else {
                // A missing id likewise stops the loop, so ids after it in the array are never
                // examined.
                log.error("delete report: report {} not found in DB", id);
                loggerAPIService.logEvent(operId, this.getClass().getName()
                        , "Статус отчета " + id + " не изменен, отчет не найден в БД", EventStates.ACTION_ERROR.Id());
                nonDeletedReports.add(id);
                String msg = "Отчет " + id + " не удален: не найден в БД.";
                loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                return new Result(1, msg, nonDeletedReports);
            }
        }
        log.info("finish reports delete");
        String msg;
        // Every other failure returns early, so at this point nonDeletedReports can only hold ids
        // whose final deletion threw. For example, with ids [5, 7], where 5 is marked and the
        // final deletion of 7 fails, the result is code 2 with [7].
        if (!deletedReports.isEmpty() && !nonDeletedReports.isEmpty()) {
            msg = "Отчеты удалены частично (не удалены отчеты со статусом, не позволяющим их удаления или отсутствующие в БД)";
            loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id(), true);
            return new Result(2, msg, nonDeletedReports);
        } else if (deletedReports.isEmpty() && !nonDeletedReports.isEmpty()) {
            // ошибка - признаков удаления ни на какой отчет не ставили
            msg = "Отчеты не удалены (из-за их статуса или отсутствия в БД)";
            // Every failure at this point was a failed final deletion, and nothing else was
            // deleted or marked.
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            return new Result(1, msg, nonDeletedReports);
        }
        // An empty ids array also ends here, reported as success with code 0.
        loggerAPIService.endAction(operId, "Отчеты удалены", ActionStates.EXECUTED.Id(), true);
        return new Result(0, "Отчеты удалены");
    }

    /**
     * ставим признак удаления на основной отчет (на который ссылается переданный) и все его вложенные отчеты,
     * а если основного отчета нет - на сам переданный отчет
     *
     * @param report - переданный на удаление отчет
     */
    private void setDeleteOnAllLinkedReports(Long operId, Report report, List<Long> deletedReports) {
        // reportId holds the id of the main report this report belongs to; null means the report
        // is itself a main report.
        if (report.getReportId() != null) {
            Optional<Report> mainReportOptional = reportRepository.findById(report.getReportId());
            if (mainReportOptional.isPresent()) {
                // The passed report references the main report, so this nested walk also marks the
                // passed report itself; the main report is marked after its descendants.
                setDeleteOnNestedReports(operId, mainReportOptional.get(), deletedReports);
                log.debug("set Delete on Report mainReportOptional: {}", mainReportOptional.get());
                setDeleteOnReport(operId, mainReportOptional.get(), deletedReports);
            } else {
                // основной отчет не найден в БД - ставим признак удаления на сам отчет
                log.warn("main report {} not found in db", report.getReportId());
                // Only this single report is marked here; its own nested reports are not visited.
                setDeleteOnReport(operId, report, deletedReports);
            }
        } else {
            // основного отчета нет - ставим себя на удаление
            setDeleteOnReport(operId, report, deletedReports);
        }
        log.info("set delete report on:{}", deletedReports);
    }

    /**
     * рекурсивно ставим признак удаления на все вложенные отчеты (которые ссылаются на переданный)
     *
     * @param report - отчет, на который ссылаются подотчеты
     */
    private void setDeleteOnNestedReports(Long operId, Report report, List<Long> deletedReports) {
        // Recurses depth first through reports whose reportId points at the given report. Children
        // that are already DELETED are still descended into, but setDeleteOnReport leaves them
        // unchanged.
        List<Report> nestedReports = reportRepository.findAllByReportId(report.getId());
        log.debug("nestedReports: {}", nestedReports);
        for (Report nestedReport : nestedReports) {
            setDeleteOnReport(operId, nestedReport, deletedReports);
            setDeleteOnNestedReports(operId, nestedReport, deletedReports);
        }
    }

    /**
     * ставим признак удаления на один отчет
     *
     * @param report - отчет, на который ставится признак удаления
     */
    private void setDeleteOnReport(Long operId, Report report, List<Long> deletedReports) {
        // Objects.equals tolerates a null status on nested reports, which were never checked for
        // null. Reports that are already DELETED are not saved, counted or broadcast again, which
        // makes repeated marking harmless.
        if (!Objects.equals(report.getStatusReport(), RepStatusEnum.DELETED.getCode())) {
            Long id = report.getId();
            report.setStatusReport(RepStatusEnum.DELETED.getCode());
            report.setDateModif(LocalDateTime.now());
            reportRepository.save(report);
            log.info("set delete report: report {} set to been deleted", id);
            loggerAPIService.logEvent(operId, this.getClass().getName()
                    , "Статус отчета " + id + " изменен на 'Удален'.", EventStates.EXECUTED.Id());
            // The id is recorded only after save returns, so an exception from save leaves it out
            // of the list.
            deletedReports.add(id);
            //отсылаем уведомление на фронт об удалении отчета (чтобы получить новый статус)
            sseReportUiService.sseAsyncBroadcastReportUiDto(List.of(report.getId()));
        }
    }

    /**
     * Exceptions from deleteArchivedReports propagate to the caller unchanged; this method only
     * supplies the report list.
     */
    @Override
    public void deleteArchivedReportsOfTpkgOut(long operId, Integer tpkgOutId) throws DeleteReportException, ArchiveSettingException {
        // выбираем архивированные отчеты и удаляем их: с диска и из бд
        List<Report> archivedReports = reportRepository.getArchivedReportsByTpkgOutId(tpkgOutId);
        deleteArchivedReports(operId, archivedReports);
    }

    @Override
    public void deleteArchivedReports(long operId, List<Report> archivedReports) throws DeleteReportException, ArchiveSettingException {
        // The archive root is read once, before the loop, and every report directory is resolved
        // relative to it.
        Path archivePath = appSettingsService.getArchivePath();
        for (Report archivedReport : archivedReports) {
            // каталог отчета не задан - ничего не удаляем с диска
            if (StringUtils.hasText(archivedReport.getFileDir())) {
                // The stored fileDir is appended to the archive root, so a root "/arch" and a
                // fileDir "a/b" give "/arch/a/b". Afterwards "/arch/a" and its empty ancestors up
                // to the archive root are candidates for removal.
                Path archDirPath = Path.of(archivePath.toString(), archivedReport.getFileDir());
                try {
                    // удаляем каталог отчета с рекурсией
                    MyFileUtils.deleteDirectory(archDirPath);
                    // удаляем пустые размещающие каталоги рекурсивно вверх до архивного
                    MyFileUtils.deleteCascadeEmptyDir(archivePath, archDirPath.getParent());
                } catch (IOException e) {
                    log.error("error delete dir report {}:", archivedReport.getReportId(), e);
                    String msg = "Ошибка удаления файлов архивированного отчета id=" + archivedReport.getId() + " в директории " + archDirPath;
                    loggerAPIService.logEvent(operId, this.getClass().getName()
                            , msg, EventStates.ACTION_ERROR.Id());
                    // Throwing stops the loop: reports earlier in the list are already gone from
                    // disk and database, while this report's row and receipts remain.
                    throw new DeleteReportException(msg);
                }
            }
            // удаляем запись об отчете
            reportRepository.delete(archivedReport);
            // This is reached even when fileDir is blank, so such reports lose their database row
            // and receipts without any disk change.
            String msg = "Удален архивированный отчет id=" + archivedReport.getId();
            loggerAPIService.logEvent(operId, this.getClass().getName()
                    , msg, EventStates.EXECUTED.Id());
            // удаляем связанные с отчетом квитанции
            receiptsService.deleteByReport(archivedReport);
        }
    }

    /**
     * All dependencies arrive through this constructor; none of them has a setter.
     */
    public ReportReestrDeleteServiceImpl(final LoggerAPIService loggerAPIService,
                                         final ReportRepository reportRepository,
                                         final ReportReestrService reportReestrService,
                                         final AppSettingsService appSettingsService,
                                         final ReceiptsService receiptsService,
                                         final SseReportUiService sseReportUiService) {
        this.loggerAPIService = loggerAPIService;
        this.reportRepository = reportRepository;
        this.reportReestrService = reportReestrService;
        this.appSettingsService = appSettingsService;
        this.receiptsService = receiptsService;
        this.sseReportUiService = sseReportUiService;
    }
}
