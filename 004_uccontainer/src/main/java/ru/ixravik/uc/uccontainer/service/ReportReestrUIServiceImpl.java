/*
 * Serves the report-registry screens: it lists, counts and filters report instances, deletes
 * reports and reads or edits which users may see a report. Most read methods pass their parameters
 * straight to the JDBC repository and wrap the rows in a Result. Deletion and access editing run
 * as logged actions: beginAction yields an operation id, per-report events are logged under that
 * id, and endAction closes the action once before the method returns. In the Result objects built
 * here, code 0 marks success, 1 failure and 2 a partial outcome.
 */
package ru.ixravik.uc.uccontainer.service;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.report.RepAccess;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.dto.ReportInstanceDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.UserAccessReportDto;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaShellRole;
import ru.ixravik.uc.uccontainer.model.dto.ui.ReportUiDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiFilters;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.repo.RepStatusRepoJdbc;
import ru.ixravik.uc.uccontainer.repo.ReportRepoJdbc;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepAccessRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepUsrRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;

@Service
public class ReportReestrUIServiceImpl implements ReportReestrUIService {
    private final static Logger log = LoggerFactory.getLogger(ReportReestrUIServiceImpl.class);

    private final ReportRepository reportRepository;
    private final ReportRepoJdbc reportRepoJdbc;
    private final RepStatusRepoJdbc repStatusRepoJdbc;
    private final LoggerAPIService loggerAPIService;
    private final ReportReestrAPIService reportReestrAPIService;
    private final DeltaSecurityService deltaSecurityService;
    private final ProfileDBService profileDBService;
    private final RepAccessRepository repAccessRepository;
    private final DeltaUsersRepository deltaUsersRepository;
    private final RepUsrRepository repUsrRepository;
    private final AppSettingsService appSettingsService;

    /**
     * Constructor injection sets every collaborator once, so all fields stay final and the service
     * holds no mutable state between calls.
     */
    @Autowired
    public ReportReestrUIServiceImpl(ReportRepository reportRepository, ReportRepoJdbc reportRepoJdbc,
                                     RepStatusRepoJdbc repStatusRepoJdbc, LoggerAPIService loggerAPIService,
                                     ReportReestrAPIService reportReestrAPIService,
                                     DeltaSecurityService deltaSecurityService,
                                     ProfileDBService profileDBService,
                                     RepAccessRepository repAccessRepository,
                                     DeltaUsersRepository deltaUsersRepository,
                                     RepUsrRepository repUsrRepository,
                                     AppSettingsService appSettingsService) {
        this.reportRepository = reportRepository;
        this.reportRepoJdbc = reportRepoJdbc;
        this.repStatusRepoJdbc = repStatusRepoJdbc;
        this.loggerAPIService = loggerAPIService;
        this.reportReestrAPIService = reportReestrAPIService;
        this.deltaSecurityService = deltaSecurityService;
        this.profileDBService = profileDBService;
        this.repAccessRepository = repAccessRepository;
        this.deltaUsersRepository = deltaUsersRepository;
        this.repUsrRepository = repUsrRepository;
        this.appSettingsService = appSettingsService;
    }

    /**
     * Returns one page of report instances, optionally restricted to reports the caller may
     * access. A null repAccessUserId is passed to findByParams when the check is off or the caller
     * has the ROOT or AIB role; otherwise it is the current user's id.
     */
    @Override
    public Result getReportInstances(String reportName, String[] reportStatuses, LocalDate[] reportDates, LocalDateTime[] createDates,
                                     LocalDateTime[] editDates, String[] pluginId, String userName, String sortColumn,
                                     String sortValue, Integer pageIndex, Integer pageSize, Integer tpkgOutTypeId) {
        long startAt = System.currentTimeMillis();
        Long repAccessUserId = null;
        //чтобы не грузить БД излишне проверкой на разрешения, можно включить в параметрах
        if (appSettingsService.isAccessCheckingEnabled())
        {
            log.debug("isAccessCheckingEnabled");
            //если пользователь не имеет ролей ROOT или AIB, то ему доступны только отчеты, по которым у него есть разрешения в БД,
            //иначе доступны все отчеты
            if (!this.deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_ROOT.toString())
                    && !this.deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_AIB.toString())) {
                // The current user's id comes from the profile database record returned here, not
                // from the security context's UID.
                DeltaUsers currentDeltaUser = profileDBService.getCurrentDeltaUserWCreate();
                repAccessUserId = currentDeltaUser.getId();
                log.debug("current userId:{}", repAccessUserId);
            } else {
                log.debug("user have roles to get all data from table Report");
            }
        }
        // A non-null tpkgOutTypeId replaces the caller's pluginId filter. For example,
        // tpkgOutTypeId 3 passes {"674523"} whatever pluginId held.
        String[] pluginsIdByTpkgOutTypeId = pluginIdByTpkgOutTypeId( tpkgOutTypeId, pluginId);
        List<ReportInstanceDto> reportInstanceList = reportRepoJdbc.findByParams(repAccessUserId, reportName, reportStatuses, reportDates, createDates,
                editDates, pluginsIdByTpkgOutTypeId, userName, sortColumn, sortValue,
                pageIndex, pageSize);
        // Logs the row count, or the word null when the repository returned no list, plus the
        // elapsed milliseconds since startAt.
        log.debug("end getReportInstances: {}, time: {}ms",(reportInstanceList==null)?"null":reportInstanceList.size(), (System.currentTimeMillis() -startAt));
        return new Result(0, "", reportInstanceList);
    }
    /**
     * Maps an output type to a fixed one-element plugin id array: types 1 and 2 share one id, 3
     * and 4 share another, and 5 has a third. A null type returns pluginId unchanged, while any
     * other number returns null and so drops the caller's filter.
     */
    private String[] pluginIdByTpkgOutTypeId(Integer tpkgOutTypeId, String[] pluginId) {
        if (tpkgOutTypeId == null) return pluginId;
        switch (tpkgOutTypeId)
        {
            case 1:return new String[]{"325476"};
            case 2:return new String[]{"325476"};
            case 3:return new String[]{"674523"};
            case 4:return new String[]{"674523"};
            case 5:return new String[]{"140114"};
        }
        return null;
    }

    /**
     * Counts with the caller's pluginId as given and passes no user id, so neither the access
     * restriction nor the output-type mapping of getReportInstances is applied to this count.
     */
    @Override
    public Result getReportInstancesCount(String reportName, String[] reportStatuses, LocalDate[] reportDates, LocalDateTime[] createDates,
                                     LocalDateTime[] editDates, String[] pluginId, String userName) {
        Long count = reportRepoJdbc.findByParamsCount(reportName, reportStatuses, reportDates, createDates,
                editDates, pluginId, userName);
        return  new Result(0,"",count);
    }

    @Override
    public Result getReportStatuses() {
        return  new Result(0,"", repStatusRepoJdbc.findAll());
    }

    /**
     * Processes each id independently and reports the outcome as a whole. A report already marked
     * deleted is removed for good; one that isMaySetDeletedOnReport accepts is marked deleted; any
     * other report, or a missing id, is refused and collected.
     */
    @Override
    public Result deleteReportInstances(Long[] ids) {
        log.info("start delete reports:{}", Arrays.toString(ids));
        // Every logEvent call in the loop and the single endAction call after it use this operId,
        // which groups them as one deletion action.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_REP_DEL.id(), ShellAction.getExtName(), ShellAction.getVersion());
        List<Long> nonDeletedReports = new ArrayList<>();
        List<Long> deletedReports = new ArrayList<>();
        // A report that cannot be deleted is collected and the loop goes on with the next id.
        // Reports handled earlier in the loop keep their new state, because this method does not
        // revert them.
        for (Long id:ids )
        {
            Optional<Report> reportOptional  = reportRepository.findById(id);
            if (!reportOptional.isPresent())
            {
                log.error("delete report: report {} not found in DB", id);
                loggerAPIService.logEvent(operId,getClass().getName(), "Статус отчета "+id+" не изменен, отчет не найден в БД", EventStates.ACTION_ERROR.Id());
                nonDeletedReports.add(id);
                // The action is closed once, after the loop, so every begun action ends exactly
                // once.
                continue;
            } else {
                Report report = reportOptional.get();
                // Checked first because the later branches call equals on the status and compare
                // it numerically, both of which need a non-null value.
                if (report.getStatusReport()==null)
                {
                    log.error("state of report {} not set!", id);
                    String msg = "Статус отчета "+ id+" не задан, удаление невозможно.";
                    loggerAPIService.logEvent(operId,getClass().getName(), msg , EventStates.ACTION_ERROR.Id());
                    nonDeletedReports.add(id);
                    continue;
                }
                if  (report.getStatusReport().equals(RepStatusEnum.DELETED.getCode()))
                {
                    log.info("delete report: report {} is finaly deleting", id);
                    // Added before the final deletion is tried, so a report whose deletion throws
                    // ReportReestrAPIException still counts as deleted.
                    deletedReports.add(id);
                    try {
                        reportReestrAPIService.deleteReportFinaly(report);
                        loggerAPIService.logEvent(operId,getClass().getName(), "Отчет " + id + " полностью удален.",
                                EventStates.EXECUTED.Id());
                    } catch (ReportReestrAPIException e) {
                        // The failure is logged only as a warning on the event; the loop continues
                        // and the report stays in deletedReports.
                        loggerAPIService.logEvent(operId, getClass().getName(), "Отчет " + id + " полностью удален. При удалении:"+e.getMessage(),
                                EventStates.WARNING.Id());
                    }
                }
                else if (reportReestrAPIService.isMaySetDeletedOnReport(report))
                {
                    // A soft delete: the status code and modification time are updated and saved.
                    // Calling this method again with the same id then takes the DELETED branch
                    // above and removes the report for good.
                    report.setStatusReport(RepStatusEnum.DELETED.getCode());
                    report.setDateModif(LocalDateTime.now());
                    reportRepository.save(report);
                    log.info("delete report: report {} set to been deleted", id);
                    loggerAPIService.logEvent(operId,getClass().getName(), "Статус отчета "+id+" изменен на 'Удален'."
                            , EventStates.EXECUTED.Id());
                    deletedReports.add(id);
                } else if (report.getStatusReport() >= RepStatusEnum.SENDED.getCode())
                {
                    // Reached only when isMaySetDeletedOnReport refused the report and its status
                    // code is numerically at or above the SENDED code.
                    log.error("delete report: report {} not set to been deleted because it sent", id);
                    String msg = "Удаление отчета невозможно, так как отчет "+ id+" уже отправлен.";
                    loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    nonDeletedReports.add(id);
                    continue;
                }
                else  {
                    // Covers every remaining status: refused by isMaySetDeletedOnReport and below
                    // the SENDED code.
                    log.error("delete report: report {} not set to been deleted because current status not accrue report to be del",id);
                    String msg = "Статус отчета "+ id+" не изменен, текущий статус не предполагает удаление отчета.";
                    loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    nonDeletedReports.add(id);
                    continue;
                }
            }
        }
        log.info("finish reports delete");
        // Picks the result from the two lists. For ids [5, 7], with 5 marked deleted and 7
        // missing, both lists are non-empty, so the action ends as a warning and code 2 is
        // returned with [7].
        if (!deletedReports.isEmpty() && !nonDeletedReports.isEmpty())
        {
            String msg = "Отчеты удалены частично (не удалены отчеты со статусом, не позволящим их удаления или отсутствующие в БД)";
            loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id(), true);
            return new Result(2, msg, nonDeletedReports);
        } else if (deletedReports.isEmpty() && !nonDeletedReports.isEmpty()) {
            // No id succeeded: code 1 carries the full list of refused ids.
            String msg = "Отчеты не удалены (из-за их статуса или отсутствия в БД)";
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            return new Result(1, msg, nonDeletedReports);
        } else {
            // Also taken when ids is empty, since both lists are then empty and the action ends as
            // executed with code 0.
            loggerAPIService.endAction(operId, "Отчеты удалены", ActionStates.EXECUTED.Id(), true);
            return new Result(0,"Отчеты удалены");
        }
    }

    /**
     * Builds one row per user returned by findAllByOrderByUidAscExcludeTechUser, in uid order,
     * each with a flag saying whether an access row exists for this report. Each user costs one
     * existence query, and the report itself is never looked up, so an unknown report id yields
     * every flag false.
     */
    @Override
    public List<UserAccessReportDto> getUsersAccessToReport(Long reportId) {
        Iterable<DeltaUsers> allUsers = deltaUsersRepository.findAllByOrderByUidAscExcludeTechUser();
        List<UserAccessReportDto> repUserAccessDtos = new ArrayList<>();
        for (DeltaUsers user : allUsers) {
            UserAccessReportDto repUserAccessDto = new UserAccessReportDto();
            repUserAccessDto.setUserId(user.getId());
            repUserAccessDto.setUserName(user.getUid());
            repUserAccessDto.setAccess(repAccessRepository.existsByReportIdAndUserId(reportId, user.getId()));
            repUserAccessDtos.add(repUserAccessDto);
        }
        return repUserAccessDtos;
    }

    /**
     * Grants or revokes access per DTO inside one transaction, after checking that the caller may
     * edit this report's access list.
     */
    @Override
    @Transactional
    public Result updateUsersAccessToReport(final Long reportId, final List<UserAccessReportDto> repUserAccessDtos)
    {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_REP_UPDATE_ACCESS.id(), ShellAction.getExtName(), ShellAction.getVersion());
        // The caller passes with the ROOT or AIB role, or when repUsrRepository holds a link
        // between this report and the caller's UID. Otherwise the action ends as a warning and
        // code 1 is returned before any access row is touched.
        if (!this.deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_ROOT.toString())
                && !this.deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_AIB.toString())
                && !repUsrRepository.existsByReportIdAndUsersUid(reportId, this.deltaSecurityService.getCurrentUID()))
        {
            String warnMsg = "Пользователь "+ this.deltaSecurityService.getCurrentUID() +" не имеет права на добавление/удаление доступа к данному отчету";
            log.info(warnMsg);
            loggerAPIService.endAction(operId, warnMsg, ActionStates.WARNING.Id(), true);
            return new Result(1, warnMsg);
        }

        // Collects a message for each grant whose report or user is missing; the loop does not
        // stop, so the other entries are still applied.
        StringBuilder error = new StringBuilder();
        for (UserAccessReportDto repAccessDto: repUserAccessDtos)
        {
            if (repAccessDto.isAccess())
            {
                // An existing row is left as it is, so a repeated grant creates no duplicate
                // RepAccess.
                if (!repAccessRepository.existsByReportIdAndUserId(reportId, repAccessDto.getUserId()))
                {
                    // The report is fetched again for each new grant, since it is looked up inside
                    // the loop.
                    Optional<Report> reportOpt =  reportRepository.findById(reportId);
                    if (reportOpt.isEmpty()) {
                        error.append("Добавление доступа пользователю ").append(repAccessDto.getUserName())
                                .append(". Не найден отчет reportId=").append(reportId).append(". ");
                    } else {
                        Optional<DeltaUsers> userOpt = deltaUsersRepository.findById(repAccessDto.getUserId());
                        if (userOpt.isEmpty())
                        {
                            error.append("Добавление доступа пользователю ").append(repAccessDto.getUserName())
                                    .append(" на отчет reportId=").append(reportId)
                                    .append(". Не найден пользователь userId=").append(repAccessDto.getUserId())
                                    .append(". ");
                        } else {
                            RepAccess repAccess = new RepAccess(reportOpt.get(), userOpt.get());
                            repAccessRepository.save(repAccess);
                        }
                    }
                }
            }
            else
            {
                // With access false, an existing row is deleted; when none exists the entry has no
                // effect.
                RepAccess repAccess = repAccessRepository.findByReportIdAndUserId(reportId, repAccessDto.getUserId());
                if (repAccess!=null) {
                    repAccessRepository.delete(repAccess);
                }
            }
        }
        // Any collected error ends the action as an error and returns code 1 with all messages
        // joined, even though grants and revocations for the other entries were already saved or
        // deleted.
        if (error.length()>0)
        {
            log.error(error.toString());
            loggerAPIService.endAction(operId, error.toString(), ActionStates.ACTION_ERROR.Id(), true);
            return  new Result(1, error.toString());
        }
        String msg = "Выполнено изменение списка доступа к отчету ID=" + reportId;
        log.info(msg);
        loggerAPIService.endAction(operId, msg, ActionStates.EXECUTED.Id(), true);
        return new Result(0, msg);
    }

    /**
     * Gathers five lists of distinct values from the report data, each under the key the filter
     * lists use, such as codeEs or userName, into one UiFilters object.
     */
    @Override
    public Result getFilters() {
        UiFilters uiFilters = new UiFilters();
        Map<String, List<String>> lists = new HashMap<>();
        lists.put("codeEs", reportRepoJdbc.getDistinctCodeEs());
        lists.put("pluginName", reportRepoJdbc.getDistinctPluginNameRus());
        lists.put("reportStatus", reportRepoJdbc.getDistinctStatusReportName());
        lists.put("bic", reportRepoJdbc.getDistinctBic());
        lists.put("userName", reportRepoJdbc.getDistinctUserName());
        uiFilters.setLists(lists);
        return new Result(0, "данные получены", uiFilters);
    }

    /**
     * skip and take page through the rows chosen by uiParams and tpkgOutTypeId; the repository
     * alone applies both. A null list is logged as 0 rows but still returned as null in the
     * Result.
     */
    @Override
    public Result getReports(Long skip, Long take, UiParams uiParams, Integer tpkgOutTypeId) {
        List<ReportUiDto> list=reportRepoJdbc.getReports(skip, take, uiParams, tpkgOutTypeId);
        long listsize = (list==null)?0:list.size();
        log.info("data selected, number of operations:{}",listsize);
        return new Result(0, "", list);
    }

    /**
     * Takes the same uiParams and tpkgOutTypeId as getReports, so that a page and its total count
     * cover the same rows.
     */
    @Override
    public Long getCountReports(UiParams uiParams, Integer tpkgOutTypeId) {
        return reportRepoJdbc.getCountReports(uiParams, tpkgOutTypeId);
    }
}
