package ru.ixravik.uc.uccontainer.service.report;

import ru.ixravik.uc.uccontainer.model.dto.report.RepAgreementUiDto;
import java.util.List;

import org.springframework.http.ResponseEntity;

import ru.ixravik.uc.uccontainer.exception.ArchiveSettingException;
import ru.ixravik.uc.uccontainer.exception.DeleteReportException;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.UserAccessReportDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;

/**
 * Report registry operations used by the UI. Most return a Result wrapper instead of throwing.
 */
public interface ReportReestrUIService {
    Result getReportStatuses();

    Result deleteReportInstances(Long[] ids);


    /**
     * Can fail on deletion or on archive settings, and declares a separate exception for each.
     */
    void deleteArchivedReportsOfTpkgOut(long userId, Integer archiveDays) throws DeleteReportException, ArchiveSettingException;

    /** удаляет выбранные архивные отчеты (при уничтожении исходящей почты)
     * @param trashcat - корзина
     * @param archivedReports - выбранные отчеты
     * @throws DeleteReportException - ошибка удаления отчета
     * @throws ArchiveSettingException - ошибка установки настроек архивирования
     */
    void deleteArchivedReports(long trashcat, List<Report> archivedReports) throws DeleteReportException, ArchiveSettingException;

    List<UserAccessReportDto> getUsersAccessToReport(Long reportId);

    Result updateUsersAccessToReport(final Long reportId, final List<UserAccessReportDto> usersAccess);

    Result getFilters();


    /**
     * offset and size page through the list. getCountReports takes the same filters, so both calls
     * must get identical arguments for the count to match the page.
     */
    Result getReports(Long offset, Long size, UiParams uiParams, Integer templateId, Boolean archived);

    Long getCountReports(UiParams uiParams, Integer templateId, Boolean archived);

    /** Отчеты, показанные пользователю (uid) в реестре при последнем запросе списка. */
    List<Long> getUIReportIds(String uid);

    Result getReportStatuses(Long templateId);

    /** Статус согласования отчета (repAgreementState) и согласования пользователей (repAgreements, {@link RepAgreementUiDto}). */
    Result getReportAgreements(Long reportId);

    ResponseEntity<Object> downloadExcel(String filterMode, Integer templateId, Boolean archived, boolean header,
                                         boolean onlyVissible, UiParams uiParams);

    /**
     * packageTemplateId and filterArchive play the same roles as templateId and archived in the
     * calls above.
     */
    Result getStatusesOfReports(UiParams uiParams, Integer packageTemplateId, Boolean filterArchive);
}
