package ru.ixravik.uc.uccontainer.service.report;

import java.util.List;

import ru.ixravik.uc.uccontainer.exception.ArchiveSettingException;
import ru.ixravik.uc.uccontainer.exception.DeleteReportException;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * Removes reports from the database and their files from disk. Every operation logs its events
 * under an operId action.
 */
public interface ReportReestrDeleteService {

    /**
     * Меняет статус отчета (отчетов) на DELETED; отчеты, уже имеющие статус DELETED,
     * удаляются окончательно
     * @param ids - id отчетов, которые требуется перевести в статус DELETED
     * @return - Result с результатом операции
     */
    Result deleteReportInstances(Long[] ids);

    /**
     * Removes the archived reports selected by tpkgOutId, together with their files and receipts.
     */
    void deleteArchivedReportsOfTpkgOut(long operId, Integer tpkgOutId) throws DeleteReportException, ArchiveSettingException;

    /**
     * Stops at the first report whose files cannot be deleted. Reports processed before it stay
     * removed.
     */
    void deleteArchivedReports(long operId, List<Report> archivedReports) throws DeleteReportException, ArchiveSettingException;

}
