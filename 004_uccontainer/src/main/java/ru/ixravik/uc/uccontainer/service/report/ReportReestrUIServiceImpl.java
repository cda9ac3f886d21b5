/*
 * Backs the report registry screen. It pages and filters reports through the JDBC repository,
 * builds filter value lists, assembles the status timeline and agreement data of one report,
 * manages per-user access rules, deletes reports in two steps and exports the filtered registry to
 * an Excel file. Deletion first gives a report the DELETED status, and when the report has a
 * parent it also marks the parent and all of the parent's descendants; a later request for a
 * report already in DELETED status calls the registry service's final removal. Access changes are
 * written to the access table and then passed to the package access service. Each page returned by
 * getReports is kept per user uid, when that uid is known, so getUIReportIds can return the ids
 * the user last saw. Operations that change state are recorded as a journal action: beginAction
 * opens it, logEvent adds events and endAction closes it.
 */
package ru.ixravik.uc.uccontainer.service.report;

import ru.ixravik.uc.uccontainer.model.db.report.RepAgreementStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.report.RepAgreementUiDto;
import ru.ixravik.uc.uccontainer.repo.report.RepAgreementRepository;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.exception.ArchiveSettingException;
import ru.ixravik.uc.uccontainer.exception.DeleteReportException;
import ru.ixravik.uc.uccontainer.exception.ExportToXslException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.model.db.PluginEnum;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.report.RepAccess;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportStatusDto;
import ru.ixravik.uc.uccontainer.model.dto.report.UserAccessReportDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.ReportUiDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.StatusOfReportDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiFilters;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.repo.RepStatusRepoJdbc;
import ru.ixravik.uc.uccontainer.repo.ReportRepoJdbc;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepAccessRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepUsrRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepoCrud;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsService;
import ru.ixravik.uc.uccontainer.service.tpkg.TpkgOutAccessService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Сервис Реестра отчетов для UI
 * класс считывает данные из разных источников и формирует ответ
 */
@Service
public class ReportReestrUIServiceImpl extends ReportXlsExport implements ReportReestrUIService {
    private static final Logger log = LoggerFactory.getLogger(ReportReestrUIServiceImpl.class);

    /**
     * Performs the final removal of reports whose status is already DELETED; deleteReportInstances
     * calls it.
     */
    private final ReportReestrService reportReestrService;

    /**
     * Finds the outgoing package linked to a report, which extends the status timeline for status
     * code 10.
     */
    private final TpkgOutRepoCrud tpkgOutRepoCrud;

    /**
     * Removes the receipts of an archived report after its database row is deleted.
     */
    private final ReceiptsService receiptsService;
    /**
     * Receives the granted and revoked uids after a report access change, so it can update access
     * to the report's package.
     */
    private final TpkgOutAccessService tpkgOutAccessService;

    private final ReportRepository reportRepository;
    private final ReportRepoJdbc reportRepoJdbc;
    /**
     * Source of the full, unfiltered list of report statuses for the registry filter.
     */
    private final RepStatusRepoJdbc repStatusRepoJdbc;
    /**
     * Action journal: beginAction returns the operation id that logEvent and endAction then take
     * as their first argument.
     */
    private final LoggerAPIService loggerAPIService;
    private final DeltaSecurityService deltaSecurityService;
    /**
     * Holds the per-user access rules of a report; updateUsersAccessToReport compares them by
     * lower-cased uid.
     */
    private final RepAccessRepository repAccessRepository;
    /**
     * Supplies user records; the authentication type decides which active-user query
     * getUsersAccessToReport runs.
     */
    private final DeltaUsersRepository deltaUsersRepository;
    /** Идентификаторы отчетов, последними показанные пользователю в реестре, по uid пользователя. */
    private final Map<String, List<Long>> uiReportIds = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Used in updateUsersAccessToReport to check whether a user who lacks AIB access is among the
     * report's users.
     */
    private final RepUsrRepository repUsrRepository;
    /**
     * Agreement records of a report, each turned into a RepAgreementUiDto by getReportAgreements.
     */
    private final RepAgreementRepository repAgreementRepository;
    /**
     * Its authentication type picks the user query in getUsersAccessToReport.
     */
    private final DeltaSecurityConfig deltaSecurityConfig;

    /**
     * Spring injects every collaborator through this constructor. All of them are stored in final
     * fields of this class, except appSettingsService, which goes to the field inherited from the
     * export base class.
     */
    @Autowired
    public ReportReestrUIServiceImpl(ReportRepository reportRepository,
                                     ReportRepoJdbc reportRepoJdbc,
                                     RepStatusRepoJdbc repStatusRepoJdbc,
                                     LoggerAPIService loggerAPIService,
                                     DeltaSecurityService deltaSecurityService,
                                     RepAccessRepository repAccessRepository,
                                     DeltaUsersRepository deltaUsersRepository,
                                     RepUsrRepository repUsrRepository,
                                     AppSettingsService appSettingsService,
                                     DeltaSecurityConfig deltaSecurityConfig,
                                     TpkgOutAccessService tpkgOutAccessService,
                                     ReceiptsService receiptsService,
                                     TpkgOutRepoCrud tpkgOutRepoCrud,
                                     ReportReestrService reportReestrService,
                                     RepAgreementRepository repAgreementRepository) {

        this.reportRepository = reportRepository;
        this.reportRepoJdbc = reportRepoJdbc;
        this.repStatusRepoJdbc = repStatusRepoJdbc;
        this.loggerAPIService = loggerAPIService;
        this.deltaSecurityService = deltaSecurityService;
        this.repAccessRepository = repAccessRepository;
        this.deltaUsersRepository = deltaUsersRepository;
        this.repUsrRepository = repUsrRepository;
        // поле унаследовано от ReportXlsExport
        this.appSettingsService = appSettingsService;
        this.deltaSecurityConfig = deltaSecurityConfig;
        this.tpkgOutAccessService = tpkgOutAccessService;
        this.receiptsService = receiptsService;
        this.tpkgOutRepoCrud = tpkgOutRepoCrud;
        this.reportReestrService = reportReestrService;
        this.repAgreementRepository = repAgreementRepository;
    }

    /**
     * метод возвращает entities списка статусов отчета для формирования фильтра в реестре отчетов.
     * @return результ выполенения метода в виде класса Result, в котором:
     * данные - возвращаемые данные, будут списком статусов отчета на русском
     */
    @Override
    public Result getReportStatuses(){
        // Returns result code 0 with an empty message; the data is the status repository's findAll
        // result as it is.
        return new Result(
                0,
                "",
                repStatusRepoJdbc.findAll()
        );
    }

    /**
     * метод удаления отчетов
     * @param ids - массив id удаляемых отчтов
     * @return результ выполенения метода в виде класса Result, в котором:
     * данные - список id неудаленных отчетов
     */
    @Override
    public Result deleteReportInstances(Long[] ids) {
        log.info("start delete reports:{}", Arrays.toString(ids));
        // One journal action covers the whole batch, and every return path below closes it with
        // endAction, giving its own message and state.
        var operId = loggerAPIService.beginAction(ShellAction.SHL_REP_DEL.id(), ShellAction.getExtName(), ShellAction.getVersion());
        List<Long> nonDeletedReports = new ArrayList<>(); //всё что не удалено из запроса
        // Collects ids whose status was changed or which were finally removed.
        // setDeleteOnAllLinkedReports also adds ids of linked reports here, so the list can hold
        // ids that were not in the request.
        List<Long> deletedReports = new ArrayList<>();
        // Processing stops at the first report that is missing, has no status, or may not be
        // marked deleted. Ids handled before it keep their changes, and the early result lists
        // only the failures gathered so far, not the ids left unprocessed.
        for (Long id : ids) {
            var reportOptional = reportRepository.findById(id);
            if (reportOptional.isPresent()) {
                var report = reportOptional.get();
                // A null status cannot be compared with the status codes below, so it ends the
                // batch with code 1.
                if (report.getStatusReport() == null) {
                    log.error("state of report {} not set!", id);
                    var msg =  "Статус отчета " + id + " не задан, удаление невозможно.";
                    loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    nonDeletedReports.add(id);
                    loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                    return new Result(1,msg, nonDeletedReports);
                }
                // Second step: a report already in DELETED status is handed to the registry
                // service for final removal.
                if (report.getStatusReport().equals(RepStatusEnum.DELETED.getCode())) {
                    //планируется финальное удаление
                    log.info("delete report: report {} is finaly deleting", id);
                    // The id is counted as deleted only after the final removal succeeds. A
                    // ReportReestrException is logged and the id is counted as not deleted.
                    try{
                        reportReestrService.deleteReportFinaly(operId, report);
                        deletedReports.add(id);
                    } catch (ReportReestrException e) {
                        loggerAPIService.logEvent(operId, getClass().getName(), "Отчет "+id+" полностью не удален. При удалении:" + e.getMessage(), EventStates.ACTION_ERROR.Id());
                        nonDeletedReports.add(id);
                    }
                }
                else if (!ReportReestrUtils.isMaySetDeletedOnReport(report)) {
                    // Example: a status code lower than SENDED's code gives the 'status does not
                    // allow deletion' message, while SENDED's code or higher gives the 'already
                    // sent' message. Either way the batch ends with code 1.
                    if (report.getStatusReport() < RepStatusEnum.SENDED.getCode()) {
                        log.error("delete report: report {} not set to been deleted because current status not accrue report to be del", id);
                        var msg = "Статус отчета " + id + " не изменен, текущий статус не предполагает удаление отчета.";
                        loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                        nonDeletedReports.add(id);
                        loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                        return new Result(1,msg, nonDeletedReports);
                    } else {
                        log.error("delete report: report {} not set to been deleted because it sent", id);
                        var msg = "Удаление отчета невозможно, так как отчет "+ id + " уже отправлен.";
                        loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                        nonDeletedReports.add(id);
                        loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                        return new Result(1, msg, nonDeletedReports);
                    }
                } else {
                    //предполагается пометка отчета на финальное удаление
                    setDeleteOnAllLinkedReports(operId, report, deletedReports);
                }
            } else {
                log.error("delete report: report {} not found in DB", id);
                loggerAPIService.logEvent(operId, getClass().getName(), "Статус отчета " +  id + " не изменен, отчет не найден в БД" , EventStates.ACTION_ERROR.Id());
                nonDeletedReports.add(id);
                var msg = "Отчет " + id + " не удален: не найден в БД.";
                loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                return new Result(1, msg, nonDeletedReports);
            }
        }//конец цикла по удаляемым отчетам
        log.info("finish reports delete");
        // Outcome codes: 2 when some ids succeeded and some failed, 1 when there were only
        // failures, otherwise 0. Example: ids {5, 7}, where 5 is finally removed and 7 throws
        // ReportReestrException, gives code 2 with [7].
        if (!deletedReports.isEmpty() && !nonDeletedReports.isEmpty()) {
            var msg = "Отчеты удалены частично (не удалены отчеты со статусом, не позволяющим их удаления или отсутствующие в БД)";
            loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id(), true);
            return new Result(2, msg, nonDeletedReports);
        } else if (deletedReports.isEmpty() && !nonDeletedReports.isEmpty()){
            var msg = "Отчеты не удалены (из-за их статуса или отсутствия в БД)";
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            return new Result(1, msg, nonDeletedReports);
        }
        // Also reached for an empty ids array, which returns code 0 with nothing done.
        loggerAPIService.endAction(operId, "Отчеты удалены", ActionStates.EXECUTED.Id(), true);
        return new Result(0,"Отчеты удалены");
    }


    /**
     * When the report has a parent id, the parent's whole subtree is marked first and the parent
     * last. With no parent id, or when the parent row is missing, only the report itself is marked
     * and its own children are left unchanged.
     */
    private void setDeleteOnAllLinkedReports(Long operId, Report report, List<Long> deletedReports) {
        if (report.getReportId() != null){
            var mainReportOptional = reportRepository.findById(report.getReportId());
            if (mainReportOptional.isPresent()) {
                setDeleteOnNestedReports(operId, mainReportOptional.get(), deletedReports);
                log.debug("set Delete on Report mainReportOptional: {}", mainReportOptional.get());
                setDeleteOnReport(operId, mainReportOptional.get(), deletedReports);
            } else {
                log.warn("main report {} not found in db", report.getReportId());
                setDeleteOnReport(operId, report, deletedReports);
            }
        } else {
            setDeleteOnReport(operId, report, deletedReports);
        }
        log.info("set delete report on:{}", deletedReports);
    }

    private void setDeleteOnNestedReports(Long operId, Report report, List<Long> deletedReports) {
        // Children are the rows whose reportId equals this report's id. The walk is depth first:
        // each child is marked before its own children.
        var nestedReports = reportRepository.findAllByReportId(report.getId());
        log.debug("nestedReports: {}", nestedReports);
        for (var nestedReport : nestedReports) {
            setDeleteOnReport(operId, nestedReport, deletedReports);
            setDeleteOnNestedReports(operId, nestedReport, deletedReports);
        }
    }

    private void setDeleteOnReport(Long operId, Report report, List<Long> deletedReports) {
        // Reports already in DELETED status are left unchanged and are not added to the list.
        if (!Objects.equals(report.getStatusReport(), RepStatusEnum.DELETED.getCode())) {
            var id = report.getId();
            report.setStatusReport(RepStatusEnum.DELETED.getCode());
            report.setDateModif(LocalDateTime.now());
            reportRepository.save(report);
            log.info("set delete report: report {} set to been deleted", id);
            loggerAPIService.logEvent(operId, getClass().getName(), "Статус отчета " + id + " изменен на 'Удален'.", EventStates.EXECUTED.Id());
            deletedReports.add(id);
        }
    }

    @Override
    public void deleteArchivedReportsOfTpkgOut(long operId, Integer tpkgOutId) throws DeleteReportException, ArchiveSettingException {
        // Loads the archived reports of one outgoing package and passes them to
        // deleteArchivedReports, which may throw on the first file failure.
        List<Report> archivedReports = reportRepository.getArchivedReportsByTpkgOutId(tpkgOutId);
        deleteArchivedReports(operId, archivedReports);
    }

    /**
     * Удаляет архивированные отчеты, их файлы и квитанции
     * @param operId
     * @param archivedReports отчеты, подлежащие удалению
     * @throws DeleteReportException
     * @throws ArchiveSettingException
     */
    @Override
    public void deleteArchivedReports(long operId, List<Report> archivedReports) throws DeleteReportException, ArchiveSettingException {
        // Archive root directory; each report's fileDir is resolved relative to it.
        var archivePath = appSettingsService.getArchivePath();
        for (Report archivedReport : archivedReports) {
            // A report whose fileDir has no text skips the file step and is only removed from the
            // database.
            if (StringUtils.hasText(archivedReport.getFileDir())) {
                // получаем путь к директории, в котором лежат файлы удаляемого отчета
                var archDirPath = Path.of(archivePath.toString(), archivedReport.getFileDir());
                try {
                    MyFileUtils.deleteDirectory(archDirPath);
                    //удаляем опустевшие родительские каталоги внутри архива
                    MyFileUtils.deleteCascadeEmptyDir(archivePath, archDirPath.getParent());

                } catch (IOException e) {//если не удалось удалить каталог с файлами - отчет из БД не удаляется
                    var msg = "Ошибка удаления файлов архивированного отчета id=" + archivedReport.getId() + " в директории " + archDirPath;
                    loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    throw new DeleteReportException(msg);
                }
            }
            // A row is deleted only after its files are gone. If report N fails, the reports
            // before it are fully deleted, while N and the reports after it are left untouched.
            reportRepository.delete(archivedReport);
            var msg = "Удален архивированный отчет id=" + archivedReport.getId();
            loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.EXECUTED.Id());

            // Receipts are removed after the report row is deleted and the journal event is
            // written.
            receiptsService.deleteByReport(archivedReport);
        }
    }

    @Override
    public List<UserAccessReportDto> getUsersAccessToReport(Long reportId) {
        Iterable<DeltaUsers> allUsers;
        // The authentication type selects one of two repository queries for active users.
        if (deltaSecurityConfig.getAuthentication() == DeltaSecurityConfig.DELTA_AUTHENTICATION_TYPE.OAUTH2) {
            allUsers = deltaUsersRepository.findAllActiveNetOrderByUidAscExcludeTechUser();
        } else {
            allUsers = deltaUsersRepository.findAllActiveNoNetOrderByUidAscExcludeTechUser();
        }

        var repUserAccessDtos = new ArrayList<UserAccessReportDto>();
        // Builds one DTO per user, with an access flag from a separate existence query per user. A
        // user with no row in the access table gets false.
        for (var user : allUsers) {
            UserAccessReportDto repUserAccessDto = new UserAccessReportDto();
            repUserAccessDto.setUserId(user.getId());
            repUserAccessDto.setUserName(user.getUid());
            repUserAccessDto.setAccess(repAccessRepository.existsByReportIdAndUserId(reportId, user.getId()));
            repUserAccessDtos.add(repUserAccessDto);
        }
        return repUserAccessDtos;
    }

    /**
     * Назначить/запретить доступ пользователей к данному отчету,
     * @param reportId - id отчета
     * @param repUserAccessDtos - тело запроса, список пар (id, name, boolean)
     * @return
     */
    @Transactional
    @Override
    public Result updateUsersAccessToReport(final Long reportId, final List<UserAccessReportDto> repUserAccessDtos) {
        // создаем запись события работы SHELL
        var operId = loggerAPIService.beginAction(ShellAction.SHL_REP_UPDATE_ACCESS.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        // A missing report ends the action with code 1 before any permission check.
        Optional<Report> reportOpt = reportRepository.findById(reportId);
        if (reportOpt.isEmpty()) {
            var msg = "Не найден отчет по заданному идентификатору id=" + reportId;
            log.error(msg);
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            return new Result(1, msg);
        }
        Report report = reportOpt.get();

        // если текущий пользователь не администратор и не состоит в списке допущенных
        // к данному отчету - запрещаем ему работу с настройками правил доступа
        if (!deltaSecurityService.hasAIBAccess() && !repUsrRepository.existsByReportIdAndUsersUid(reportId, deltaSecurityService.getCurrentUID())) {
            var warnMsg = "Пользователь " + deltaSecurityService.getCurrentUID() + " не имеет права на добавление/удаление доступа к данному отчету";
            log.info(warnMsg);
            loggerAPIService.endAction(operId, warnMsg, ActionStates.WARNING.Id(), true);
            return new Result(1, warnMsg);
        }

        var error = new StringBuilder();
        // Uids that already hold access, lower-cased. Every uid from the request is lower-cased
        // too, so the comparison ignores case; for example, 'UserA' in the request matches a
        // stored 'usera'.
        var uidByReportId = repAccessRepository.findLowerUidsByReportId(reportId);
        // Every uid with access ticked, including uids that already had access.
        var delegateUids = new ArrayList<String>();
        // Only uids that had a stored rule and are now unticked; unticked uids with no rule are
        // not listed.
        var revokeUids = new ArrayList<String>();

        // Each DTO may add a rule, remove a rule or change nothing. A user missing from the
        // database is recorded in error, and the loop goes on with the rest.
        repUserAccessDtos.forEach(userAccessReportDto -> {
            if (userAccessReportDto.isAccess()) {
                delegateUids.add(userAccessReportDto.getUserName().toLowerCase());
            }
            if (userAccessReportDto.isAccess() && !uidByReportId.contains(userAccessReportDto.getUserName().toLowerCase())) {
                // если установлено галкой правило доступа для пользователя,
                // но в БД он не лежит в таблице правил - добавим в нее
                Optional<DeltaUsers> userOpt = deltaUsersRepository.findById(userAccessReportDto.getUserId());
                if (userOpt.isEmpty()) {
                    error.append("Добавление доступа пользователю ")
                        .append(userAccessReportDto.getUserName())
                        .append(" на отчет reportId=").append(reportId).append(". ")
                        .append("Не найден пользователь userId=").append(userAccessReportDto.getUserId())
                        .append(". ");
                } else {
                    // The new rule links the loaded report entity to the loaded user entity.
                    RepAccess repAccess = new RepAccess(report, userOpt.get());
                    repAccessRepository.save(repAccess);
                }
            }
            if (!userAccessReportDto.isAccess() && uidByReportId.contains(userAccessReportDto.getUserName().toLowerCase())) {
                revokeUids.add(userAccessReportDto.getUserName().toLowerCase());
                // если убрана галочка доступа, а в БД есть запись о праве доступа - удалим ее
                var repAccess = repAccessRepository.findByReportIdAndUserId(reportId, userAccessReportDto.getUserId());
                // A null lookup result is skipped, so a rule that is already gone does not fail
                // the request.
                if (repAccess != null) {
                    repAccessRepository.delete(repAccess);
                }
            }
        });

        // обновляем доступ к пакету с учетом доступа к другим отчетам этого пакета
        var uidsOfAnotherReportsOfTpkgOut = repAccessRepository.findUidsOfAnotherTpkgOutReports(reportId);
        tpkgOutAccessService.updateByReport(operId, reportId, delegateUids, revokeUids, uidsOfAnotherReportsOfTpkgOut);

        // Package access is updated even when some users were missing; only the result code and
        // the journal state differ.
        if (error.length() > 0) {
            log.error(error.toString());
            loggerAPIService.endAction(operId,error.toString(), ActionStates.ACTION_ERROR.Id(), true);
            return new Result(1, error.toString());
        } else {
            var msg = "Выполнено изменение списка доступа к отчету ID=" + reportId;
            log.info(msg);
            loggerAPIService.endAction(operId,msg,ActionStates.EXECUTED.Id(), true);
            return new Result(0, msg);
        }
    }

    /**
     * метод возвращает значения фильтров для реестра отчетов, сформированные на основе данных БД
     * @return результ выполенения метода в виде класса Result, в котором:
     * данные - список заполненных значений для фильтра - объектов класса UiFilters
     * (codeEs, pluginName, reportStatus, bic, userName)
     */
    @Override
    public Result getFilters(){
        UiFilters uiFilters = new UiFilters();
        Map<String, List<String>> lists = new HashMap<>();
        // The same role flag goes to all five queries, so the filter lists are narrowed together
        // or not at all.
        boolean isNeedFilterByUserRole = isNeedFilterByUserRole();
        lists.put("codeEs", reportRepoJdbc.getDistinctCodeEs(isNeedFilterByUserRole));
        lists.put("pluginName", reportRepoJdbc.getDistinctPluginNameRus(isNeedFilterByUserRole));
        lists.put("reportStatus", reportRepoJdbc.getDistinctStatusReportName(isNeedFilterByUserRole));
        lists.put("bic", reportRepoJdbc.getDistinctBic(isNeedFilterByUserRole));
        lists.put("userName", reportRepoJdbc.getDistinctUserName(isNeedFilterByUserRole));
        uiFilters.setLists(lists);
        return new Result(0, "данные получены", uiFilters);
    }

    /**
     * метод возвращает список отчетов для заполнения реестра отчетов.
     * @param skip, take  - параметры постраничной выборки SQL запроса.
     * @param uiParams - фильтры для запроса к реестру отчетов, в классе: Map<String, String> parameters,
     * где ключ - название поля для фильтра, значение - значение для фильтра
     * dateStart, dateEnd - фильтры для дат
     * @return результ выполенения метода в виде класса Result, в котором:
     * данные - возвращаемые данные, будут списком отчетов которые имеют формат ReportUiDto
     */
    @Override
    public Result getReports(Long skip, Long take, UiParams uiParams, Integer tpkgOutTypeId, Boolean showArchived) {
        long startAt = System.currentTimeMillis();
        // skip and take page the query. Other methods pass null for both to get the whole filtered
        // set.
        List<ReportUiDto>  list = reportRepoJdbc.getReports(skip, take, uiParams, tpkgOutTypeId, showArchived);
        String uid = deltaSecurityService.getCurrentUID();
        // The ids of this page replace whatever was stored for this uid, and a null list is stored
        // as empty. When there is no current uid, nothing is stored.
        if (uid != null) {
            uiReportIds.put(uid, list == null ? List.of() : list.stream().map(ReportUiDto::getId).collect(Collectors.toList()));
        }
        long listsize = list == null ? 0 : list.size();
        log.info("data selected, number of reports:{}, time:{}ms",listsize, System.currentTimeMillis()-startAt );
        return new Result(0, "", list);
    }

    /**
     * метод возвращает общее количество отчетов для заполнения реестра отчетов
     * @param uiParams - фильтры для запроса к реестру отчетов, в классе: Map<String, String> parameters,
     * где ключ - название поля для фильтра, значение - значение для фильтра
     * dateStart, dateEnd - фильтры для дат
     * @return общее количество отчетов
     */
    @Override
    public List<Long> getUIReportIds(String uid) {
        // Returns an empty immutable list for a uid that has not loaded a page yet.
        return uiReportIds.getOrDefault(uid, List.of());
    }

    @Override
    public Long getCountReports(UiParams uiParams, Integer tpkgOutTypeId, Boolean showArchived) {
        // Counting is done by the JDBC repository, using the filters, package type and archive
        // flag as given.
        return reportRepoJdbc.getCountReports(uiParams, tpkgOutTypeId, showArchived);
    }

    /**
     * проверка необходимости фильтрации БД запроса по логину пользователя, проверяем по правам доступа.
     * (для администраторов БД запроса не фильтруется)
     */
    private boolean isNeedFilterByUserRole(){
        // Filtering is needed only when access checking is on and the user lacks admin AIB access.
        // With checking off, every user sees all values.
        return appSettingsService.isAccessCheckingEnabled() && !deltaSecurityService.hasAdminAIBAccess();
    }

    /**
     * метод возвращает статусы данного отчета
     * @param reportId - id отчета
     * @return результ выполенения метода в виде класса Result, в котором:
     * данные - список статусов в формате ReportStatusDto
     */
    @Override
    public Result getReportAgreements(Long reportId) {
        Optional<Report> reportOptional = reportRepository.findById(reportId);
        if (reportOptional.isEmpty()) {
            return new Result(1, "Отчет с указанным идентификатором " + reportId + " не найден в СУБД.");
        }
        // Map.of rejects null values, so a report with no agreement state is returned as
        // NOT_PROVIDED.
        RepAgreementStateEnum state = reportOptional.get().getRepAgreementState();
        return new Result(0, "Согласование отчета id=" + reportId, Map.of(
                "repAgreementState", state == null ? RepAgreementStateEnum.NOT_PROVIDED : state,
                "repAgreements", repAgreementRepository.findByReportId(reportId).stream().map(RepAgreementUiDto::new)
                        .collect(Collectors.toList())));
    }

    @Override
    public Result getReportStatuses(Long reportId) {
        Optional<Report> reportOptional = reportRepository.findById(reportId);
        // The package is read together with the report; it only affects the timeline for status
        // code 10.
        var optionalTpkgOut = tpkgOutRepoCrud.findByReportId(reportId);
        if (reportOptional.isEmpty()) {
            return new Result(
                    1,
                    "Отчет с указанным идентификатором " + reportId + " не найден в СУБД."
            );
        }
        // The timeline is built in three parts: the stages already passed, one entry per receipt,
        // and then the stages still ahead.
        List<ReportStatusDto> reportStatuses = new ArrayList<>(getTopReportStatuses(reportOptional.get(), optionalTpkgOut));
        //подставляем данные квитанций
        reportRepoJdbc.getReportReceipts(reportId).forEach(receiptDto -> reportStatuses.add(new ReportStatusDto(receiptDto)));
        //добавляем еще не пройденные этапы отчета
        if (!reportStatuses.isEmpty()) {
            // Pending stages start after the enum of the last entry, which is the last receipt
            // when receipts exist. Example: a FOIV report whose last entry is SENDED gets
            // TALK_LOADED, TALK_RECEIVED, TALK_REGISTERED, OES_RECEIVED and OES_ACCEPTED marked as
            // not passed.
            reportStatuses.addAll(getUncompletedReportStatuses(reportOptional.get(), reportStatuses.get(reportStatuses.size()-1).getRepStatusEnum()));
        }
        return new Result(
                0,
                "Список статусов отчета id=" + reportId,
                reportStatuses
                );
    }

    @Override
    public ResponseEntity<Object> downloadExcel(String fileName, Integer tpkgOutTypeId, Boolean showArchived, boolean withOes, boolean withTpkgOut, UiParams uiParams) {
        // Separate directory per call under the working directory, so concurrent exports do not
        // touch each other's files. It is deleted once the file is read into the reply.
        var dir = Path.of(System.getProperty("user.dir"), ".delta", "tmp1", UUID.randomUUID().toString());
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error("Не создана директория для временного файла excel", e);
            return ResponseEntity.notFound().build();
        }
        // The file path is built from the caller's file name inside the per-call directory.
        var excelFilePath = Path.of(dir.toString(), fileName);
        // имя файла не должно выводить за пределы временной директории
        if (!excelFilePath.normalize().startsWith(dir.normalize())) {
            return ResponseEntity.notFound().build();
        }
        // The private overload writes the file. Its result code tells getBodyFileOrNotFound
        // whether the export succeeded.
        var result = downloadExcel(fileName, tpkgOutTypeId, showArchived, withOes, withTpkgOut, uiParams, dir);
        return MyFileUtils.getBodyFileOrNotFound(result.getResultCode() == 0, excelFilePath.toFile(), dir.toFile());
    }

    /**
     * метод возвращает список id отчетов который имеют статусы
     * должен сделать поиск по тем же фильтрам, что и метод заполнения реестра отчетов,
     * но вернуть только список id
     * @param uiParams - фильтры для запроса к реестру отчетов, в классе: Map<String, String> parameters,
     * где ключ - название поля для фильтра, значение - значение для фильтра
     * dateStart, dateEnd - фильтры для дат
     * @return результ выполенения метода в виде класса Result, в котором:
     * данные - список id отчетов, которые имеют статусы в формате  StatusOfReportDto
     */
    @Override
    public Result getStatusesOfReports(UiParams uiParams, Integer tpkgOutTypeId, Boolean showArchived) {
        // Null skip and take ask for the whole filtered set rather than one page; each row becomes
        // a StatusOfReportDto.
        List<ReportUiDto> list = reportRepoJdbc.getReports(null, null, uiParams, tpkgOutTypeId, showArchived);
        var result = list.stream().map(StatusOfReportDto::new).collect(Collectors.toList());
        return new Result(
                0,
                "Выбрано " + result.size() + " id со статусами",
                result
        );
    }


    /**
     * Writes the whole filtered registry to path/fileName through the inherited exportToExcel,
     * using a new XSSFWorkbook. An ExportToXslException is logged and returned as code 1.
     */
    private Result downloadExcel(String fileName, Integer tpkgOutTypeId, Boolean showArchived, boolean withOes, boolean withReceipt, UiParams uiParams, Path path) {
         Path filePath = Path.of(path.toString(), fileName);
        //получаем список отчетов
        try {
            List<ReportUiDto>  list = reportRepoJdbc.getReports(null, null, uiParams, tpkgOutTypeId, showArchived);
            long listsize = list == null ? 0 : list.size();
            log.info("data selected for downloadExcel, number of reports:{}",listsize );
            // The caller's withTpkgOut flag arrives here as withReceipt and is passed on as the
            // fifth argument.
            exportToExcel(new XSSFWorkbook(), list, filePath, withOes, withReceipt);
        } catch (ExportToXslException e) {
            log.error("Ошибка при выгрузке полной таблицы Документов в excel ", e);
            return new Result(1, "Ошибка при выгрузке таблицы Документов в excel");
        }
        return new Result(0, "Выгрузка квитанций в excel файл прошла успешно.");
    }


    /**
     * метод возвращает пройденные статусы отчета по его текущему статусу и состоянию пакета
     * @return  список статусов
     */
    private Collection<? extends ReportStatusDto> getTopReportStatuses(Report report, Optional<TpkgOut> optionalTpkgOut) {
        // Maps the stored status code to the ordered stages already passed; for example, code 3
        // gives CREATED then CONTROLLED. A code with no case, such as 6 to 9, gives an empty list.
        List<ReportStatusDto> reportStatusDtoList = new ArrayList<>();
        switch (report.getStatusReport()){
            case 1:{
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.CREATED));
                break;
            }
            case 2:{
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.CREATED));
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.EDITED));
                break;
            }
            case 3:{
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.CREATED));
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.CONTROLLED));
                break;
            }
            case 4:{
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.FORMED));
                break;
            }
            case 5:{
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.DELETED));
                break;
            }
            case 10:{
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.FORMED));
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.PACKED));
                // For code 10 the package state can add stages: NEED_ENCRYPT adds
                // RESERVE_ORDINAL_6, and FORMED adds RESERVE_ORDINAL_6 and RESERVE_ORDINAL_7. No
                // package, or any other state, adds nothing.
                if(optionalTpkgOut.isPresent()){
                    var tpkgOutStateEnum = TpkgOutStateEnum.getById(optionalTpkgOut.get().getStateId());
                    if(tpkgOutStateEnum != null) {
                        if(tpkgOutStateEnum == TpkgOutStateEnum.NEED_ENCRYPT){
                            reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.RESERVE_ORDINAL_6));
                        } else if(tpkgOutStateEnum == TpkgOutStateEnum.FORMED){
                            reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.RESERVE_ORDINAL_6));
                            reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.RESERVE_ORDINAL_7));
                        }
                    }
                }
                break;
            }
            // Codes 11 through 24 all give the same five stages ending at SENDED. Any further
            // entries come from the receipts that getReportStatuses appends.
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:{
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.FORMED));
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.PACKED));
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.RESERVE_ORDINAL_6));
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.RESERVE_ORDINAL_7));
                reportStatusDtoList.add(new ReportStatusDto(RepStatusEnum.SENDED));
                break;
            }
            default: {}
        }
        return reportStatusDtoList;
    }



    /**
     * Ordered stage sequences per plugin; getUncompletedReportStatuses returns every stage after
     * the last one reached. KO reports use this list.
     */
    private static final List<RepStatusEnum> rokoStages = List.of(
            RepStatusEnum.FORMED,
            RepStatusEnum.PACKED,
            RepStatusEnum.RESERVE_ORDINAL_6,
            RepStatusEnum.RESERVE_ORDINAL_7,
            RepStatusEnum.SENDED,
            RepStatusEnum.TALK_LOADED,
            RepStatusEnum.TALK_RECEIVED,
            RepStatusEnum.TALK_REGISTERED,
            RepStatusEnum.OES_RECEIVED,
            RepStatusEnum.OES_ACCEPTED);

    /**
     * Used for CONVEYOR reports; it holds the same ten stages in the same order as the KO list.
     */
    private static final List<RepStatusEnum> conveyorStages = List.of(
            RepStatusEnum.FORMED,
            RepStatusEnum.PACKED,
            RepStatusEnum.RESERVE_ORDINAL_6,
            RepStatusEnum.RESERVE_ORDINAL_7,
            RepStatusEnum.SENDED,
            RepStatusEnum.TALK_LOADED,
            RepStatusEnum.TALK_RECEIVED,
            RepStatusEnum.TALK_REGISTERED,
            RepStatusEnum.OES_RECEIVED,
            RepStatusEnum.OES_ACCEPTED);

    /**
     * Used for FOIV reports. It has no RESERVE_ORDINAL_6 or RESERVE_ORDINAL_7 stage, so a FOIV
     * timeline that ends on either of them gets no pending stages.
     */
    private static final List<RepStatusEnum> foivStages = List.of(
            RepStatusEnum.FORMED,
            RepStatusEnum.PACKED,
            RepStatusEnum.SENDED,
            RepStatusEnum.TALK_LOADED,
            RepStatusEnum.TALK_RECEIVED,
            RepStatusEnum.TALK_REGISTERED,
            RepStatusEnum.OES_RECEIVED,
            RepStatusEnum.OES_ACCEPTED);

    private Collection<? extends ReportStatusDto> getUncompletedReportStatuses(Report report , RepStatusEnum lastRepStatusEnum) {
        var stages = List.<RepStatusEnum>of();
        // Plugins other than KO, CONVEYOR and FOIV keep the empty list and get no pending stages.
        var pluginEnum = PluginEnum.getByPluginId(report.getPluginId());
        switch (pluginEnum){
            case KO: {
                stages = rokoStages;
                break;
            }
            case CONVEYOR: {
                stages = conveyorStages;
                break;
            }
            case FOIV: {
                stages = foivStages;
                break;
            }
            default: {}
        }
        List<ReportStatusDto> reportStatusDtoList = new ArrayList<>();

        // A last status that is not in the list gives an empty result. Otherwise the tail after it
        // is returned, with each entry flagged false. Example: a KO report whose last status is
        // PACKED gets the eight stages from RESERVE_ORDINAL_6 to OES_ACCEPTED.
        if (stages.contains(lastRepStatusEnum)){
            stages = stages.subList(stages.indexOf(lastRepStatusEnum) + 1 , stages.size());
            stages.forEach(repStatusEnum -> reportStatusDtoList.add(new ReportStatusDto(repStatusEnum, false)));
        }
        return reportStatusDtoList;
    }
}
