/*
 * Contract behind the report registry screens: paged and sorted listing of report instances under
 * filters, statuses and filter values, deletion, per-user access to a report, and report listings
 * and counts driven by UiParams for a profile.
 */
package ru.ixravik.uc.uccontainer.service;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.UserAccessReportDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;

public interface ReportReestrUIService {

    /**
     * Filters arrive as arrays of BICs, periods, start and finish dates and statuses; paging is
     * given by the first element numbers of this page and the last page, plus last.
     */
    Result getReportInstances(String repForm, String[] bicList, LocalDate[] periodList, LocalDateTime[] startDates,
                              LocalDateTime[] finishDates, String[] statusList, String pluginId,
                              String sortField, String sortOrder, Integer thisPageFirstElementNumber,
                              Integer lastPageFirstElementNumber, Integer last);

    /**
     * Marked for removal; it takes the same filters as getReportInstances but without sorting or
     * paging, and getCountReports is the other count on offer.
     */
    @Deprecated(forRemoval = true)
    Result getReportInstancesCount(String  repForm, String[] receiver, LocalDate[] repPeriod, LocalDateTime[] periodStart,
                                   LocalDateTime[] periodFinish, String[] selectedReportState, String  plugin);

    Result getReportStatuses();

    Result deleteReportInstances(Long[] reportIdList);

    List<UserAccessReportDto> getUsersAccessToReport(Long idReport);

    Result updateUsersAccessToReport(final Long idReport, final List<UserAccessReportDto> userAccessReportDtos);

    Result getFilters();

    /**
     * Paired with getCountReports, which takes the same UiParams and profileId and returns the
     * total as a Long.
     */
    Result getReports(Long repForm, Long bicListId, UiParams uiParams, Integer profileId);

    Long getCountReports(UiParams uiParams, Integer profileId);
}
