/*
 * Grants and withdraws access rows that link outgoing packages to profile users. Manual `delegate`
 * and `revoke` work on packages picked by file-name prefix and task id. Each opens a logged
 * action, validates input, checks the caller's roles, resolves users by uid, bulk-inserts or
 * deletes, and closes the action on every exit path. Report-driven methods (`updateByReport`,
 * `changeTpkgOutAccessByChangeReportAccess`) instead reconcile a user's existing access against
 * the packages their report rights imply. All state lives in the repositories. The manual methods
 * return a Result code: 0 for done, 1 for bad input or forbidden, 2 for nothing matching.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javassist.NotFoundException;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.TpkgOutDublicateAccessException;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutAccess;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportAccessDto;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaFoivRole;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaKoRole;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaShellRole;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutAccessRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepoCrud;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;

@Service
@RequiredArgsConstructor
@Slf4j
public class TpkgOutAccessServiceImpl implements TpkgOutAccessService {

    /**
     * Supplies the number of days used as the default report-date window when a report access
     * entry has no lower date bound.
     */
    private final ConfigProperties configProperties;
    private final LoggerAPIService loggerAPIService;
    private final DeltaUsersRepository deltaUsersRepository;
    private final TpkgOutRepoCrud tpkgOutRepoCrud;
    private final TpkgOutAccessRepository tpkgOutAccessRepository;
    private final ProfileDBService profileDBService;
    private final DeltaSecurityService deltaSecurityService;
    @Override
    public TpkgOutAccess delegate(Long userId, TpkgOut tpkgOut) throws NotFoundException, TpkgOutDublicateAccessException {
            // The existing pair is looked up first, so through this path a user gets at most one
            // access row per package: an existing row raises the duplicate exception, an unknown
            // user id raises NotFoundException, and otherwise the new row is saved and the saved
            // entity returned.
            Optional<TpkgOutAccess> tpkgOutAccessOptional = tpkgOutAccessRepository.findByTpkgOutIdAndUserId(tpkgOut.getId(), userId);
            if (tpkgOutAccessOptional.isEmpty()) {
                Optional<DeltaUsers> deltaUsersOptional = deltaUsersRepository.findById(userId);
                if (deltaUsersOptional.isEmpty()) {
                    throw new NotFoundException("Не найден пользователь с id" + userId);
                } else {
                    return tpkgOutAccessRepository.save(new TpkgOutAccess(tpkgOut, deltaUsersOptional.get()));
                }
            } else throw new TpkgOutDublicateAccessException("Права пользователю уже делегированы.");
    }

    @Override
    public Result delegate(String prefix, Integer tpkgTaskId, String[] usersAccess)  {
        // Each return below is preceded by endAction on the same operId, so the logged action is
        // closed whether the call succeeds, is rejected or finds nothing.
        log.debug("start delegate right to tpkgout");
        // запустить новую операцию логирования
        long operId = loggerAPIService.beginAction(ShellAction.SHL_TPKG_OUT_UPDATE_ACCESS.id(), ShellAction.getExtName(), ShellAction.getVersion());

        // Prefix must contain non-whitespace text, at least one uid must be given, and the task id
        // must resolve through TpkgTaskEnum; otherwise code 1 is returned before any role or
        // database check.
        if (!StringUtils.hasText(prefix) || usersAccess == null || usersAccess.length == 0 ||
                tpkgTaskId == null || TpkgTaskEnum.getById(tpkgTaskId) == null) {
            loggerAPIService.endAction(operId, "Не заданы корректные параметры для делегирования прав",
                    ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Не заданы корректные параметры для делегирования прав");
        }

        // Validation runs before the role check, so an unauthorised caller sending bad parameters
        // gets the parameter error rather than this warning; the warning ends the action through
        // the four-argument endAction with true.
        if (!isUserMayDelegate(tpkgTaskId)) {
            String warnMsg = "Пользователь " +
                    profileDBService.getCurrentDeltaUserWCreate().getUid() +
                    " не входит в группу АИБ/Root для добавление доступа к упаковкам.";
            log.info(warnMsg);
            loggerAPIService.endAction(operId, warnMsg, ActionStates.WARNING.Id(), true);
            return new Result(1, warnMsg);
        }
        
        // получить пользователей Дельты по uid
        List<DeltaUsers> users = deltaUsersRepository.findAllByUserid(Arrays.asList(usersAccess));
        // Uids with no matching profile user are dropped without notice, and only a fully empty
        // match fails; for example ["a","b"] where only "a" exists proceeds with "a" alone.
        if (users.isEmpty()) {
            loggerAPIService
                    .endAction(operId,
                            "Не задан список пользователей, присутствующих в оболочке ПП Дельта",
                            ActionStates.ACTION_ERROR.Id());
            return new Result(1,
                    "Не задан список пользователей, присутствующих в оболочке ПП Дельта");
        }

        // проверить существование выходящих упаковок для данных параметров
        Long countByTaskIdAndFileNamePrefix = tpkgOutRepoCrud.countByTaskIdAndFileNamePrefix(tpkgTaskId, prefix);
        // A zero count means no outgoing package matches this task and prefix, reported as code 2
        // (nothing to do) rather than code 1 (bad request).
        if (countByTaskIdAndFileNamePrefix == 0) {
            loggerAPIService.endAction(operId,
                    "По заданным параметрам префикса имени файла упаковки и задачи не найдено исходящих упаковок",
                    ActionStates.WARNING.Id());
            return new Result(2,
                    "По заданным параметрам префикса имени файла упаковки и задачи не найдено исходящих упаковок");
        }

        // получить упаковки, по которым надо делегировать права
        int totalCount = 0;
        for (DeltaUsers user : users) {
            // The query returns only packages this user does not yet have access to, so repeating
            // the same call inserts nothing new; each user gets a separate batch save and a
            // separate logged event.
            List<TpkgOut> needDelegate = tpkgOutRepoCrud.findByTaskIdAndFileNamePrefixNoUserAccess(tpkgTaskId, prefix, user.getId());
            if (needDelegate != null && !needDelegate.isEmpty()) {
                List<TpkgOutAccess> accesses = new ArrayList<>();
                StringBuilder delegeted = new StringBuilder();
                for (TpkgOut tpkgOut : needDelegate) {
                    accesses.add(new TpkgOutAccess(tpkgOut, user));
                    delegeted.append(tpkgOut.getGuidTpkg()).append("; ");
                }
                tpkgOutAccessRepository.saveAll(accesses);
                loggerAPIService.logEvent(operId, this.getClass().getName(),
                        "Делегированы права " + user.getUid() + " на упаковки:" + delegeted,
                        EventStates.EXECUTED.Id());
                log.debug("delegated rigths to user:{} on {} tpkgs out.", user.getUid(), needDelegate.size());
                // Counts newly created rows across all users, for example two users each missing 3
                // packages give a total of 6.
                totalCount += needDelegate.size();
            }
        }
        loggerAPIService.endAction(operId,
                "Делегированы права на " + totalCount + " исходящих упаковок.",
                ActionStates.EXECUTED.Id());
        return new Result(0,
                "Делегированы права на " + totalCount + " исходящих упаковок.");
    }

    /**
     * Shell root or AIB roles may act on any task; KO root or AIB only on the LK task and FOIV
     * root or AIB only on the FOIV task; any other combination is refused.
     */
    private boolean isUserMayDelegate(Integer tpkgTaskId) {
        if (deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_ROOT.toString()) ||
                deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_AIB.toString())) {
            return true;
        } else if (tpkgTaskId.equals(TpkgTaskEnum.LK.getId())) {
            return deltaSecurityService.hasRole(DeltaKoRole.DELTA_KO_ROOT.toString()) ||
                    deltaSecurityService.hasRole(DeltaKoRole.DELTA_KO_AIB.toString());
        } else if (tpkgTaskId.equals(TpkgTaskEnum.FOIV.getId())) {
            return deltaSecurityService.hasRole(DeltaFoivRole.DELTA_FOIV_ROOT.toString()) ||
                    deltaSecurityService.hasRole(DeltaFoivRole.DELTA_FOIV_AIB.toString());
        } else {
            return false;
        }
    }

    @Override
    public Result revoke(String prefix, Integer tpkgTaskId, String[] usersAccess)  {
        // Follows the same validation, role, user and package checks as delegate, but gathers the
        // access rows of all resolved users in one query and deletes them together.
        log.debug("start revoke rights to tpkgouts");
        // запустить новую операцию логирования
        long operId = loggerAPIService.beginAction(ShellAction.SHL_TPKG_OUT_UPDATE_ACCESS.id(), ShellAction.getExtName(), ShellAction.getVersion());

        if (!StringUtils.hasText(prefix) || usersAccess == null || usersAccess.length == 0 ||
                tpkgTaskId == null || TpkgTaskEnum.getById(tpkgTaskId) == null) {
            loggerAPIService.endAction(operId, "Не заданы корректные параметры для отзыва прав",
                    ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Не заданы корректные параметры для отзыва прав");
        }

        if (!isUserMayDelegate(tpkgTaskId)) {
            String warnMsg = "Пользователь " +
                    profileDBService.getCurrentDeltaUserWCreate().getUid() +
                    " не входит в группу АИБ/Root для отзыва доступа к упаковкам.";
            log.info(warnMsg);
            loggerAPIService.endAction(operId, warnMsg, ActionStates.WARNING.Id(), true);
            return new Result(1, warnMsg);
        }

        // получить пользователей Дельты по uid
        List<DeltaUsers> users = deltaUsersRepository.findAllByUserid(Arrays.asList(usersAccess));
        if (users == null || users.isEmpty()) {
            loggerAPIService
                    .endAction(operId,
                            "Не задан список пользователей, присутствующих в оболочке ПП Дельта",
                            ActionStates.ACTION_ERROR.Id());
            return new Result(1,
                    "Не задан список пользователей, присутствующих в оболочке ПП Дельта");
        }

        // проверить существование выходящих упаковок для данных параметров
        Long countByTaskIdAndFileNamePrefix = tpkgOutRepoCrud.countByTaskIdAndFileNamePrefix(tpkgTaskId, prefix);
        if (countByTaskIdAndFileNamePrefix == 0) {
            loggerAPIService.endAction(operId,
                    "По заданным параметрам префикса имени файла упаковки и задачи не найдено исходящих упаковок",
                    ActionStates.WARNING.Id());
            return new Result(2,
                    "По заданным параметрам префикса имени файла упаковки и задачи не найдено исходящих упаковок");
        }

        // получить доступы по упаковкам, по которым надо отозвать права
        List<Long> userIds = new ArrayList<>();
        users.forEach(user -> userIds.add(user.getId()));
        // User ids are passed as an array so one repository query covers every resolved user at
        // once.
        List<TpkgOutAccess> needRevoke = tpkgOutAccessRepository.findByTaskIdAndFileNamePrefixAndUsersAccess(tpkgTaskId, prefix, userIds.toArray(new Long[0]));
        if (needRevoke != null && !needRevoke.isEmpty()) {
            // The total counts deleted access rows, while the user figure in the message is the
            // number of resolved users, including any who held no matching rows.
            int totalCount = needRevoke.size();
            tpkgOutAccessRepository.deleteAll(needRevoke);
            loggerAPIService.endAction(operId,
                    "Отозвано всего " + totalCount + " прав на упаковки у " + users.size() + " пользователей.",
                    ActionStates.EXECUTED.Id());
            return new Result(0,
                    "Отозвано всего " + totalCount + " прав на упаковки у " + users.size() + " пользователей.");
        } else {
            loggerAPIService.endAction(operId,
                    "Не найдено прав для отзыва.",
                    ActionStates.WARNING.Id());
            return new Result(2,
                    "Не найдено прав для отзыва.");
        }
    }

    @Override
    public void revokeByReportAccesses(TpkgOut tpkgOut, List<String> revokeUids) {
        // Every access row of the package is loaded and its holder's uid lower-cased before the
        // check, so only lower-case entries in revokeUids can match; matching rows are deleted one
        // at a time.
        List<TpkgOutAccess> tpkgOutAccesses = tpkgOutAccessRepository.findByTpkgOut(tpkgOut);
        tpkgOutAccesses.forEach(tpkgOutAccess -> {
            if(revokeUids.contains(tpkgOutAccess.getUser().getUid().toLowerCase())) {
                log.debug("revoke for tpkgout.id={} from user {}", tpkgOutAccess.getTpkgOut().getId(), tpkgOutAccess.getUser());
                tpkgOutAccessRepository.delete(tpkgOutAccess);
            }
        });
    }

    @Override
    public void updateByReport(Long operId, Long reportId, List<String> delegateUids, List<String> revokeUids,
                                List<String> uidsOfAnotherReportsOfTpkgOut) {
        // Order matters: rights are delegated first, then uids still entitled through another
        // report of the same package are taken out of revokeUids, and only then is the revoke run;
        // if the report has no package nothing changes and no event is logged.
        Optional<TpkgOut> optionalTpkgOut = tpkgOutRepoCrud.findByReportId(reportId);
        if (optionalTpkgOut.isPresent()) {
            TpkgOut tpkgOut = optionalTpkgOut.get();
            log.debug("found tpkgOut {} for delegate/revoke rights", tpkgOut.getId());
            delegateToTpkgOut(tpkgOut, delegateUids);
            // не отзывать у пользователей, имеющих доступ по другим отчетам этой упаковки
            uidsOfAnotherReportsOfTpkgOut.forEach(uid -> revokeUids.remove(uid.toLowerCase()));
            revokeByReportAccesses(tpkgOut, revokeUids);
            loggerAPIService.logEvent(operId, this.getClass().getName(),
                    "Выполнено изменение прав на упаковку id=" + tpkgOut.getId(),
                    EventStates.EXECUTED);
        } else {
            log.debug("not found tpkgOut for delegate/revoke rights");
        }
    }

    @Override
    public void delegateToTpkgOut(TpkgOut tpkgOut, List<String> delegateUids) {
        // исключаем тех, кому делегировано ранее
        List<String> tpkgOutUidsAccessList = tpkgOutAccessRepository.findUidsByTpkgOutId(tpkgOut.getId());
        delegateUids.forEach(uid -> {
            if(!tpkgOutUidsAccessList.contains(uid)) {
                // One uid may resolve to several profile user rows and each gets its own access
                // row; a uid with no user adds nothing.
                deltaUsersRepository.findAllByUserid(uid).forEach(deltaUser -> {
                    log.debug("delegate for tpkgout.id={} to user {}", tpkgOut.getId(), deltaUser);
                    tpkgOutAccessRepository.save(new TpkgOutAccess(tpkgOut, deltaUser));
                });
            }
        });
    }

    @Override
    public void changeTpkgOutAccessByChangeReportAccess(@NonNull String pluginId, @NonNull List<ReportAccessDto> reportAccessDtos) {
        // Entries are processed in turn, one user each, and only the total elapsed time is logged
        // at info level; Lombok @NonNull makes a null plugin id or list throw before any work.
        long startAt = System.currentTimeMillis();
        log.info("start changeTpkgOutAccessByChangeReportAccess for users:{}", reportAccessDtos.size());
        reportAccessDtos.forEach(reportAccessDto -> changeTpkgOutAccessByChangeReportAccess(pluginId, reportAccessDto));
        log.info("finished changeTpkgOutAccessByChangeReportAccess, time:{}ms", System.currentTimeMillis() - startAt);
    }

    // обработка доступов по одному пользователю
    private void changeTpkgOutAccessByChangeReportAccess(@NonNull String pluginId, @NonNull ReportAccessDto reportAccessDto) {
        // Reconciles one user: loads the packages they already reach and the packages their report
        // rights require, deletes the surplus, then adds the missing, all bounded by the same
        // report-date window.
        log.debug("start changeTpkgOutAccessByChangeReportAccess for {}", reportAccessDto.getUser());
        long startAt = System.currentTimeMillis();
        // получим пользователя
        List<DeltaUsers> users = deltaUsersRepository.findAllByUserid(reportAccessDto.getUser());
        // для ограничения объема получаемых данных
        if(reportAccessDto.getDateReportAfter() == null) {
            // Sets the bound on the dto itself, so both later queries use the same date; with 30
            // configured days the window starts 30 days before today.
            reportAccessDto.setDateReportAfter(LocalDate.now().minusDays(configProperties.getReportAccessChangeDays()));
        }
        // упаковки, на которые у пользователя уже есть доступ
        List<Integer> tpkgOutIdsByUidHaveAccess = tpkgOutAccessRepository.getTpkgOutIdsByPluginIdAndUidAndDateReport(
                reportAccessDto.getUser(),
                pluginId,
                reportAccessDto.getDateReportAfter());

        // упаковки, на которые должны быть доступы
        Map<Integer, TpkgOut> tpkgOutMapByFormCodeInAndBicInMustHaveAccess =
                reportAccessDto.getBics() != null && !reportAccessDto.getBics().isEmpty() ? tpkgOutRepoCrud.findAllByFormCodeInAndBicInAndDateReportAfter(
                pluginId,
                reportAccessDto.getFormCodes(),
                        reportAccessDto.getBics(),
                reportAccessDto.getDateReportAfter()
                ).stream().collect(Collectors.toMap(TpkgOut::getId, item -> item)) :
                        tpkgOutRepoCrud.findAllByFormCodeInAndDateReportAfter(
                                pluginId,
                                reportAccessDto.getFormCodes(),
                                reportAccessDto.getDateReportAfter()
                        ).stream().collect(Collectors.toMap(TpkgOut::getId, item -> item));

        // выберем упаковки, на которые доступ есть, но в настоящий момент не должен быть
        List<Integer> forDelete = new ArrayList<>();
        // Any package the user reaches that is absent from the must-have map is queued for
        // deletion; when the dto has no bics, the map was filled by form codes alone.
        tpkgOutIdsByUidHaveAccess.forEach(idReportHaveAccess -> {
            if(!tpkgOutMapByFormCodeInAndBicInMustHaveAccess.containsKey(idReportHaveAccess)) {
                // удаляем доступ
                forDelete.add(idReportHaveAccess);
            }
        });

        log.debug("del tpkgOutAccess user:{}, tpkgOut:{}", reportAccessDto.getUser(), forDelete);
        // Deletion is keyed by the uid string, while additions below go to each resolved user row;
        // deletion happens first, so a package both held and required is left untouched.
        tpkgOutAccessRepository.deleteByTpkgOut_IdInAndUser_Uid(forDelete,reportAccessDto.getUser());
        log.debug("deleted");

        // добавляем доступы, которых ещё нет
        List<TpkgOutAccess> forAdd = new ArrayList<>();
        tpkgOutMapByFormCodeInAndBicInMustHaveAccess.forEach((id, reportMustHaveAccess) -> {
            // Example: held ids {1,2} and required ids {2,3} delete 1, keep 2 and add 3.
            if(!tpkgOutIdsByUidHaveAccess.contains(id)) {
                // If the uid resolves to no profile users, nothing is added here even though
                // surplus access was still deleted above.
                users.forEach(user -> forAdd.add(new TpkgOutAccess(reportMustHaveAccess, user)));
            }
        });

        log.debug("add tpkgOutAccess user:{}, count :{}", reportAccessDto.getUser(), forAdd.size());
        // All missing rows for this user are written in one saveAll call.
        tpkgOutAccessRepository.saveAll(forAdd);
        log.debug("finished changeTpkgOutAccessByChangeReportAccess for user {} time:{}ms", reportAccessDto.getUser(), System.currentTimeMillis() - startAt);
    }
}
