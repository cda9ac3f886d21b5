/*
 * Manages outgoing transport packages (TpkgOut) that are kept both as database rows and as files
 * on disk. It grants users access to a package, deletes packages with their files, changes a
 * package's state and decides whether a package may be sent. Access goes either to the users who
 * can already see the package's reports or to the current user, depending on the package's source
 * id. Deletion runs through deleteTpkgOut, which opens one operation-log action, handles each id
 * in turn and collects not-found, wrong-state and failed ids into one summary. A missing or
 * non-deletable id does not stop the others.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.exception.DeleteTpkgOutException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutAccesRightException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutAccess;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.report.RepAccessRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutAccessRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepoCrud;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * All final fields below are injected through the constructor that Lombok generates, so each
 * dependency is required and fixed after creation.
 */
@Service
@AllArgsConstructor
@Slf4j
public class TpkgOutServiceImpl implements TpkgOutService {
    /**
     * Used only by isTpkgOutCanBeSended to look at the signatures recorded for a package.
     */
    private final TpkgOutSignRepo tpkgOutSignRepo;
    private final MassMailNotificationService massMailNotificationService;
    /**
     * Unlike tpkgOutRepo, whose findById result is checked for null here, this repository returns
     * an Optional; setTpkgOutState uses it.
     */
    private final TpkgOutRepoCrud tpkgOutRepoCrud;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    /**
     * Handles packages flagged archived == 1, which deleteTpkgOut never removes itself.
     */
    private final ArchiveService archiveService;
    private final ReportReestrService reportReestrService;
    /**
     * Supplies the storage root; each package keeps its files in its own subdirectory named by
     * getDirName.
     */
    private final AppSettingsService appSettingsService;
    private final LoggerAPIService loggerAPIService;
    private final ProfileDBService profileDBService;
    private final TpkgOutAccessRepository tpkgOutAccessRepository;
    private final RepAccessRepository repAccessRepository;
    private final TpkgOutRepo tpkgOutRepo;

    @Override
    public void addUsersAccessToTpkgOutByRepAccessOrCurrentUser(final Integer tpkgOutId) throws TpkgOutAccesRightException {
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);
        if (tpkgOut == null) {
            throw new TpkgOutAccesRightException("Упаковка не найдена");
        }
        if (tpkgOut.getSrcId() == 1) {
            //связываем с упаковкой пользователей, имеющих доступ к её отчетам
            log.debug("add user access for tpkg_out formed from db");
            // Users come from the access rights on the reports that belong to this package, so
            // they keep their reach once the reports are packed.
            List<DeltaUsers> deltaUsers = repAccessRepository.findUsersIdByTpkgOut(tpkgOut.getId());
            log.debug("users:{}", deltaUsers);
            // A null or empty user list writes no access rows and is not treated as an error.
            if (deltaUsers != null && !deltaUsers.isEmpty()) {
                for (DeltaUsers deltaUser : deltaUsers) {
                    tpkgOutAccessRepository.save(new TpkgOutAccess(tpkgOut, deltaUser));
                }
            }
        }
        // This check is separate from the one above, but only one of the two can match a given
        // source id.
        if (tpkgOut.getSrcId() == 2) {
            //связываем с текущим пользователем
            log.debug("add user access for tpkg_out formed from disk");
            addCurrentUserAccessToTpkgOut(tpkgOut);
        }
    }

    @Override
    public void addCurrentUserAccessToTpkgOut(final TpkgOut tpkgOut) throws TpkgOutAccesRightException {
        //ищем текущего пользователя
        log.info("start add access user right to TpkgOut");
        if (tpkgOut == null) {
            throw new TpkgOutAccesRightException("Упаковка не найдена.");
        }
        Optional<DeltaUsers> optionalCurrentUser = profileDBService.getOptionalCurrentDeltaUserWCreate();
        if (optionalCurrentUser.isPresent()) {
            DeltaUsers currentUser = optionalCurrentUser.get();
            //проверяем если уже есть такой объект, то сохранять уже не надо
            if (tpkgOutAccessRepository.existsByTpkgOutAndUser(tpkgOut, currentUser)) {
                log.debug("user {} already have access to tpkg:{}", currentUser, tpkgOut.getGuidTpkg());
            } else {
                TpkgOutAccess tpaccess = tpkgOutAccessRepository.save(new TpkgOutAccess(tpkgOut, currentUser));
                log.info("выданы права доступа пользователю {} к исходящей упаковке tpkgOutId={}", currentUser.getUid(), tpkgOut.getId());
                log.info(tpaccess.toString());
            }
        } else {
            log.warn("Текущий пользователь не найден. Не выданы права доступа пользователю к исходящей упаковке tpkgOutId={}", tpkgOut.getId());
        }
    }

    @Override
    public void addCurrentUserAccessToTpkgOut(final Integer tpkgOutId) throws TpkgOutAccesRightException {
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);
        if (tpkgOut == null) {
            throw new TpkgOutAccesRightException("Упаковка не найдена");
        }
        addCurrentUserAccessToTpkgOut(tpkgOut);
    }


    @Override
    @Transactional
    public Result deleteTpkgOutByReport(final Long reportId) {
        log.info("delete tpkgOut by reportId:{}", reportId);
        List<TpkgOut> tpkgOutList = tpkgOutRepo.findByReportId(reportId);
        if (tpkgOutList != null && !tpkgOutList.isEmpty()) {
            ArrayList<Integer> integerArray = new ArrayList<>();
            tpkgOutList.forEach((tpkgOut) -> integerArray.add(tpkgOut.getId()));
            // The array is pre-sized so that toArray fills it in place instead of allocating
            // another one.
            Integer[] arrayTpkgOutId = new Integer[integerArray.size()];
            integerArray.toArray(arrayTpkgOutId);
            return deleteTpkgOut(arrayTpkgOutId);
        } else {
            return new Result(1, "Транспортные конверты не найдены", 0);
        }
    }


    @Override
    @Transactional
    public Result deleteTpkgOut(final Integer[] ids) {
        int count = 0;
        // operId groups all events of this call under one logged action; each of the three result
        // branches closes it with endAction.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_DEL_TPKG_OUT.id(),
                "Удаление исходящих упаковок",
                ShellAction.getExtName(), ShellAction.getVersion());
        List<String> stateListInfo = new ArrayList<>();
        List<String> notFoundIdList = new ArrayList<>();
        List<String> errorIdList = new ArrayList<>();
        String addInfo = "";
        for (Integer id : ids) {
            TpkgOut tpkgOut = tpkgOutRepo.findById(id);
            if (tpkgOut == null) {
                loggerAPIService.logEvent(operId,
                        this.getClass().getName(),
                        "Ошибка при удалении исходящей упаковки, в БД нет данных id=" + id,
                        EventStates.ACTION_ERROR.Id());
                log.warn("в БД не найдена упаковка id={}", id);
                notFoundIdList.add(id.toString());
            } else {
                // Archived packages are removed only through archiveService. A
                // DeleteTpkgOutException there is recorded as a per-id error and does not abort
                // the loop.
                if (tpkgOut.getArchived() == 1) {
                    //удаление архивной упаковки
                    try {
                        archiveService.deleteArchivedTpkgOut(operId, tpkgOut);
                        String msg = "Удалена архивированная исходящая упаковка id=" + id;
                        loggerAPIService.logEvent(operId,
                                this.getClass().getName(),
                                msg,
                                EventStates.EXECUTED.Id());
                        count++;
                    } catch (DeleteTpkgOutException e) {
                        String msg = "Ошибка при удалении исходящей архивированной упаковки id=" + id + ":" + e.getMessage();
                        loggerAPIService.logEvent(operId,
                                this.getClass().getName(),
                                msg,
                                EventStates.ACTION_ERROR.Id());
                        errorIdList.add(id.toString());
                    }
                } else {
                    // Order matters here. The file rows are read before the package row is
                    // deleted, so their report ids are still known afterward. Those reports are
                    // then reset to the formed status, and their packed copies on disk are
                    // removed.
                    if (tpkgOut.isDeletePermitByTpkgOutState()) {
                        log.info("Удаление ТАЛК: id={}, guid:{}", tpkgOut.getId(), tpkgOut.getGuidTpkg());
                        List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findByTpkgOutId(id);
                        //удаляем файл упаковки, файлы отчетов и саму упаковку
                        deleteTpkgFiles(tpkgOut, tpkgOutFiles);
                        tpkgOutRepo.deleteById(id);
                        // Files without a report id are dropped here, so they do not affect any
                        // report status.
                        List<Long> reportsIds = tpkgOutFiles.stream().map(TpkgOutFile::getReportId).filter(Objects::nonNull).collect(Collectors.toList());
                        reportReestrService.setReportsStatusFormed(reportsIds);
                        reportReestrService.deleteReportsPackedFromDisk(operId, reportsIds);
                        //чистим директорию с файлами транспортной упаковки
                        Path tkDir = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
                        try {
                            // If the directory cannot be removed, that is only a warning; the
                            // package still counts as deleted because its row is already gone.
                            MyFileUtils.deleteDirWithFiles(tkDir.toFile());
                            loggerAPIService.logEvent(operId,
                                    this.getClass().getName(),
                                    "Удаление директории файлов упаковки " + tpkgOut.getGuidTpkg(),
                                    EventStates.EXECUTED.Id());
                        } catch (IOException e) {
                            log.error("Ошибка при чистке директории ТК: " + tkDir, e);
                            loggerAPIService.logEvent(operId,
                                    this.getClass().getName(),
                                    "Ошибка при удалении директории файлов упаковки " + tpkgOut.getGuidTpkg(),
                                    EventStates.WARNING.Id());
                        }
                        count++;
                    } else {
                        String msg = "Упаковка id=" + tpkgOut.getId() + ":" +
                                tpkgOut.getGuidTpkg() + " имеет статус не допускающий ее удаления.";
                        log.warn(msg);
                        loggerAPIService.logEvent(operId,
                                this.getClass().getName(),
                                msg,
                                EventStates.ACTION_ERROR.Id());
                        // For state refusals the summary lists the package guid, while the
                        // not-found and error lists hold numeric ids.
                        stateListInfo.add(tpkgOut.getGuidTpkg());
                    }
                }
            }
        }
        // Each non-empty category adds one sentence ending in ".\n"; addInfo stays empty when
        // everything succeeded.
        if (!notFoundIdList.isEmpty()) {
            addInfo = addInfo.concat("Следующие id упаковок не найдены в СУБД: ");
            addInfo = addInfo.concat(String.join(", ", notFoundIdList)).concat(".\n");
        }
        if (!stateListInfo.isEmpty()) {
            addInfo = addInfo.concat("Следующие упаковки имеют статус не допускающий их удаления: ");
            addInfo = addInfo.concat(String.join(", ", stateListInfo)).concat(".\n");
        }
        if (!errorIdList.isEmpty()) {
            addInfo = addInfo.concat("Следующие упаковки не были удалены (см.Журнал операций): ");
            addInfo = addInfo.concat(String.join(", ", errorIdList)).concat(".\n");
        }
        if (count == ids.length) {
            loggerAPIService.logEvent(operId,
                    this.getClass().getName(),
                    "Удалена(о) " + count + " упаковка(вок)",
                    EventStates.EXECUTED.Id());
            loggerAPIService.endAction(operId, "Удаление исходящих упаковок выполнено", ActionStates.EXECUTED.Id());
            return new Result(0, "Транспортные конверты удалены успешно", count);
        } else if (count > 0) {
            //не все упаковки удалены
            loggerAPIService.logEvent(operId,
                    this.getClass().getName(),
                    "Удалена(о) " + count + " упаковка(вок) вместо " + ids.length + ". " + addInfo,
                    EventStates.WARNING.Id());
            // Partial success closes the action with a warning state and returns code 2 with the
            // collected details.
            loggerAPIService.endAction(operId,
                    "Удалены не все исходящие упаковки.", ActionStates.WARNING.Id());
            return new Result(2, "Удалены не все исходящие упаковки. \n" + addInfo, count);
        } else {
            //ни одна упаковка не удалена
            loggerAPIService.logEvent(operId,
                    this.getClass().getName(),
                    "Удаление исходящих упаковок не выполнено. ",
                    EventStates.ACTION_ERROR.Id());
            // No package was deleted, either because every id failed or because the input was
            // non-empty but nothing matched, so the action is closed as an error with code 1.
            loggerAPIService.endAction(operId,
                    "Удаление исходящих упаковок не выполнено.", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Исходящие упаковки не удалены. \n" + addInfo, count);
        }
    }

    /**
     * Удаление файла упаковки и файлов отчетов из директории ТК
     */
    private void deleteTpkgFiles(final TpkgOut tpkgOut, final List<TpkgOutFile> tpkgOutFiles) {
        // Deletes the package file at storage/dirName/fileName and each report file under
        // storage/dirName/incoming_files. Each failure, including a file that no longer exists, is
        // logged and skipped, so an IOException never reaches deleteTpkgOut.
        try {
            Files.delete(Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName(), tpkgOut.getFileName()));
        } catch (IOException e) {
            log.error("Ошибка при удалении исх.упаковки: {}", tpkgOut.getFileName(), e);
        }
        //удаление отчетов
        for (TpkgOutFile tpkgOutFile : tpkgOutFiles) {
            // Report files live in the incoming_files subfolder of the package directory, not
            // beside the package file.
            Path path = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName(), "incoming_files", tpkgOutFile.getFileName());
            try {
                Files.delete(path);
            } catch (IOException e) {
                log.error("Ошибка при удалении файла исх.упаковки. Путь к файлу {}", path, e);
            }
        }
    }


    /**
     * Reloads the package by the caller's id instead of trusting the passed object's state, and
     * asks the entity whether the transition is allowed. A null argument, a missing row or a
     * refused transition throws TpkgOutException and saves nothing.
     */
    @Override
    public void setTpkgOutState(final TpkgOut tpkgOutParam, final TpkgOutStateEnum tpkgOutStateEnum) throws TpkgOutException {
        //по объекту найти в БД и задать значение статуса
        if (Objects.isNull(tpkgOutParam)) {
            throw new TpkgOutException("Не задана исх. упаковка для изменения статуса");
        }
        Optional<TpkgOut> tpkgOutOptional = tpkgOutRepoCrud.findById(tpkgOutParam.getId());
        if (tpkgOutOptional.isPresent()) {
            TpkgOut tpkgOut = tpkgOutOptional.get();
            if (tpkgOut.isAllowChangeState(tpkgOutStateEnum)) {
                //делаем установку статуса
                tpkgOut.setState(tpkgOutStateEnum);
                tpkgOutRepoCrud.save(tpkgOut);
                // Only the state id is copied back to the caller's object, so the caller sees the
                // new state without reloading.
                tpkgOutParam.setStateId(tpkgOutStateEnum.getId());
                log.info("changed state TALK {} to {}", tpkgOut.getGuidTpkg(), tpkgOutStateEnum.name());
                // The notification is sent only after the save, so it reflects the stored state;
                // no second argument is supplied.
                massMailNotificationService.notifyTpkgOut(tpkgOut, null);
            } else {
                throw new TpkgOutException("Изменение статуса ТА ЛК не выполенно: текущий статус упаковки id=" +
                        tpkgOut.getId() + ":" + tpkgOut.getState() + " не м.б. изменен на:" + tpkgOutStateEnum);
            }
        } else {
            throw new TpkgOutException("Изменение статуса ТА ЛК не выполенно: не найдена упаковка id=" + tpkgOutParam.getId());
        }
    }


    @Override
    public boolean isTpkgOutCanBeSended(final TpkgOut tpkgOut) throws TpkgOutException {
        if (tpkgOut == null) {
            throw new TpkgOutException("Ошибка исходящей упаковки: упаковка не задана");
        }
        if (tpkgOut.getStateId() == null) {
            throw new TpkgOutException("Ошибка статуса исходящей упаковки: не задан");
        }
        // State ids are compared with equals because getStateId returns a boxed Integer.
        if (tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            return true;
        }
        if (tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_SIGN.getId())) {
            //проверяем что хотя бы одна подпись проставлена
            List<TpkgOutSign> tpkgOutSigns = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
            // An empty signature list falls through to false, so a NEED_SIGN package with no
            // signatures is not sendable.
            for (TpkgOutSign tpkgOutSign : tpkgOutSigns) {
                if (tpkgOutSign.getIsSigned() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
