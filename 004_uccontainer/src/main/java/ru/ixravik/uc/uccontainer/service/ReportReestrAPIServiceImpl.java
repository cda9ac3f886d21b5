/*
 * Maintains the report registry: it creates, updates, looks up and deletes report records along
 * with their attachments, output-type rows, owner link and per-user access rows, and it keeps each
 * report's file in a storage directory. DTO entry points first place the file in storage and
 * rewrite the DTO's fileDir/fileName to the relative location before the record is saved. The file
 * comes from an uploaded multipart saved to a temp dir, an explicit path, an absolute path in the
 * DTO, or the plugin for FORMED reports. Create and update paths then refresh the owner link, sync
 * access rows and notify the mass-mail service, in that order. Status rules gate editing, two-step
 * deletion and the mapping of package states onto report statuses. putPackSend chains storing,
 * packaging and sending.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.GetReportFileException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPINotFoundException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.report.RepAccess;
import ru.ixravik.uc.uccontainer.model.db.report.RepAttach;
import ru.ixravik.uc.uccontainer.model.db.report.RepOutType;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatus;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
import ru.ixravik.uc.uccontainer.model.db.report.RepUsr;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.report.TpkgOutType;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOption;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutOptsEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.RepAttachDto;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportDto;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.model.dto.report.TpkgOutTypes;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepAccessRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepAttachRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepOutTypeRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepStatusRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepUsrRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.report.TpkgOutTypeRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.tpkg.SignOptionService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageOutService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.web.PluginClient;

/**
 * Stateless apart from its injected collaborators. Every persisted change goes through the
 * repositories held below, and stored files live under the root returned by
 * appSettingsService.getStoragePath().
 */
@Service
public class ReportReestrAPIServiceImpl implements ReportReestrAPIService {
    private static final Logger log= LoggerFactory.getLogger(ReportReestrAPIServiceImpl.class);
    
    private final ReportRepository reportRepository;
    
    private final RepAttachRepository repAttachRepository;
    
    private final RepOutTypeRepository repOutTypeRepository;
    
    private final RepStatusRepository repStatusRepository;
    
    private final TpkgOutTypeRepository tpkgOutTypeRepository;

    /**
     * Supplies the storage root that every relative report directory is resolved against, and that
     * isInsideStorage checks paths against.
     */
    private final AppSettingsService appSettingsService;

    /**
     * Looked up by plugin id when a report file has to be fetched through pluginClient.
     */
    private final PluginsRegister pluginsRegister;

    private final PluginClient pluginClient;

    /**
     * Used only to remove a report's existing package before a PACKED report is edited.
     */
    private final TransportPackageOutService transportPackageOutService;

    private final RepUsrRepository repUsrRepository;

    private final RepAccessRepository repAccessRepository;

    /**
     * Gives the current DeltaUsers row, which becomes the report's owner in repUsrLinks and is
     * always added to the access list in putReportAccess.
     */
    private final ProfileDBService profileDBService;

    private final SignOptionService signOptionService;

    private final DeltaUsersRepository deltaUsersRepository;

    /**
     * Used only by putPackSend to build packages from stored report ids.
     */
    private final PrepareTaLkService prepareTaLkService;

    /**
     * Used only by putPackSend to send the packages built by prepareTaLkService.
     */
    private final PersonalCabinetService personalCabinetService;

    /**
     * Its getReportAccess value switches the caller-supplied access list on or off in
     * putReportAccess.
     */
    private final ConfigProperties configProperties;

    /**
     * Lists the packages of a report when deciding whether a PACKED report may be edited.
     */
    private final TpkgOutRepo tpkgOutRepo;

    /**
     * Counts package sign rows, one of the conditions for automatic package deletion.
     */
    private final TpkgOutSignRepo tpkgOutSignRepo;

    /**
     * Called after every create, update and soft delete of a report, each time with the saved
     * entity.
     */
    private final MassMailNotificationService massMailNotificationService;
    
    @Autowired
    @Lazy
    public ReportReestrAPIServiceImpl(ReportRepository reportRepository
    , RepAttachRepository repAttachRepository
    , RepOutTypeRepository repOutTypeRepository
    , RepStatusRepository repStatusRepository
    , TpkgOutTypeRepository tpkgOutTypeRepository
    , AppSettingsService appSettingsService
    , PluginsRegister pluginsRegister
    , PluginClient pluginClient
    , TransportPackageOutService transportPackageOutService
    , RepUsrRepository repUsrRepository
    , RepAccessRepository repAccessRepository
    , ProfileDBService profileDBService
    , SignOptionService signOptionService
    , DeltaUsersRepository deltaUsersRepository
    , PrepareTaLkService prepareTaLkService
    , PersonalCabinetService personalCabinetService
    , ConfigProperties configProperties
    , TpkgOutRepo tpkgOutRepo
    , TpkgOutSignRepo tpkgOutSignRepo
    , MassMailNotificationService massMailNotificationService
    ) {
        this.reportRepository=reportRepository;
        this.repAttachRepository=repAttachRepository;
        this.repOutTypeRepository=repOutTypeRepository;
        this.repStatusRepository = repStatusRepository;
        this.tpkgOutTypeRepository = tpkgOutTypeRepository;
        this.appSettingsService=appSettingsService;
        this.pluginsRegister=pluginsRegister;
        this.pluginClient = pluginClient;
        this.transportPackageOutService = transportPackageOutService;
        this.repUsrRepository = repUsrRepository;
        this.repAccessRepository = repAccessRepository;
        this.profileDBService = profileDBService;
        this.signOptionService = signOptionService;
        this.deltaUsersRepository = deltaUsersRepository;
        this.prepareTaLkService = prepareTaLkService;
        this.personalCabinetService = personalCabinetService;
        this.configProperties = configProperties; 
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutSignRepo = tpkgOutSignRepo;
        this.massMailNotificationService = massMailNotificationService;
    }
    
    /**
     * Validates the input first, so nothing is saved on a bad status, out type, attachment or sign
     * option. It then builds a fresh entity from the input's scalar fields rather than saving the
     * input object, so any id in the JSON is ignored. Child rows are rebuilt and pointed at the
     * new report, the route default is applied, and after saving the current user becomes owner
     * and the only explicitly granted access user.
     */
    @Override
    public Long createReport(Report report_json) throws ReportReestrAPIException{
        validateReportJson(report_json);
        Report newReport = new Report();
        
        newReport.setDateReport(report_json.getDateReport());
        newReport.setDateCreate(report_json.getDateCreate());
        newReport.setDateModif(report_json.getDateModif());
        newReport.setFileDir(report_json.getFileDir());
        newReport.setFileName(report_json.getFileName());
        newReport.setFormCode(report_json.getFormCode());
        newReport.setBic(report_json.getBic());
        newReport.setOkud(report_json.getOkud());
        newReport.setPluginId(report_json.getPluginId());
        newReport.setPluginVersion(report_json.getPluginVersion());
        newReport.setStatusReport(report_json.getStatusReport());
        newReport.setRepName(report_json.getRepName());
        newReport.setPcRoute(report_json.getPcRoute());
        newReport.setSignOptionId(report_json.getSignOptionId());
        
        // A null or empty attachment list skips the copy, leaving the new entity's own list as
        // constructed. Each copy is re-parented to newReport so the rows are saved under the new
        // record.
        if (report_json.getRepAttaches() != null && report_json.getRepAttaches().size() > 0) {
            List<RepAttach> repAttaches = new ArrayList<>();
            for (RepAttach repAttach : report_json.getRepAttaches()) {
                RepAttach newRepAttach = new RepAttach();
                newRepAttach.setReport(newReport);
                newRepAttach.setNpp(repAttach.getNpp());
                newRepAttach.setFileName(repAttach.getFileName());
                newRepAttach.setFileType(repAttach.getFileType());
                newRepAttach.setFileLength(repAttach.getFileLength());
                newRepAttach.setPrim(repAttach.getPrim());
                repAttaches.add(newRepAttach);
            }
            newReport.setRepAttaches(repAttaches);
        }

        // Only outTypeId is taken from each input row; the row ids and report references in the
        // input are dropped.
        if (report_json.getRepOutTypes() != null && report_json.getRepOutTypes().size() > 0) {
            List<RepOutType> repOutTypes = new ArrayList<>();
            for (RepOutType repOutType : report_json.getRepOutTypes()) {
                RepOutType newRepOutType = new RepOutType();
                newRepOutType.setReport(newReport);
                newRepOutType.setOutTypeId(repOutType.getOutTypeId());
                repOutTypes.add(newRepOutType);
            }
            newReport.setRepOutTypes(repOutTypes);
        }
        // computeRoute runs before saving so a defaulted pcRoute is persisted together with the
        // record.
        Report report = reportRepository.save(computeRoute(newReport));
        // Owner link, access rows and notification all need the saved entity with its generated
        // id, which is why they follow the save.
        repUsrLinks(report);
        putReportAccess(report,null);
        this.massMailNotificationService.notifyReport(report);
        return report.getId();
    }
    
    /**
     * Keeps a single RepUsr row per report pointing at the current user. When a row already exists
     * it is re-pointed, so after an update the last caller becomes the owner. A null report is
     * ignored silently.
     */
    private void repUsrLinks(Report report) {
        if (report == null) return;
        Optional<RepUsr> repUsrOptional = repUsrRepository.findByReport(report);
        if (repUsrOptional.isPresent()) { 
            RepUsr repUsr = repUsrOptional.get();
             repUsr.setUsers(profileDBService.getCurrentDeltaUserWCreate());
             repUsrRepository.save(repUsr);
        } else {//если связи еще нет
            RepUsr repUsr = RepUsr.builder()
            .report(report)
            .users(profileDBService.getCurrentDeltaUserWCreate())
            .build();
            repUsrRepository.save(repUsr);
        }
    }

    /**
     * Synchronises the report's RepAccess rows with the given user ids plus the current user.
     * Example: stored access {A,B}, users ["C"], current user A gives uids [C,A]; if both are
     * found, new list {A,C}, B's row is deleted and a row for C is added, A's row stays. Ids with
     * no matching DeltaUsers row are dropped silently. Matching uses DeltaUsers equals/hashCode.
     */
    private void putReportAccess(Report report, List<String> users) {
        // A null value, or "no" / "0" ignoring case and surrounding spaces, switches the option
        // off. The caller's list is then replaced by an empty one, but the current user is still
        // granted access below.
        if (this.configProperties.getReportAccess()==null || this.configProperties.getReportAccess().trim().equalsIgnoreCase("no") ||
            this.configProperties.getReportAccess().trim().equalsIgnoreCase("0")) {
            log.debug("report access option is off (delta.config: delta.report.access.use:no), clear report access user list.");
            users=new ArrayList<>();
        }
        log.debug("start add Report Access {}", users);
        if (report==null) {
            log.warn("while set report access report is null");
            return;
        }
        
        //захватим текущий набор уже добавленых пользователей к данному репорту
        List<RepAccess> repAccesses = repAccessRepository.findByReport(report);
        // Collectors.toMap throws IllegalStateException if two stored access rows share the same
        // user, so the code relies on at most one row per user per report.
        Map<DeltaUsers, RepAccess> currentAccessMap = repAccesses.stream().collect(Collectors.toMap(RepAccess::getUser, Function.identity()));
        
        log.debug("read current repAccesses {}", repAccesses);

        // Callers that pass null, such as createReport and updateReport, end up granting only the
        // current user.
        if (users==null) users=new ArrayList<>();
        DeltaUsers currentDeltaUser = profileDBService.getCurrentDeltaUserWCreate();
        // Copied into a new list so that appending the current user's uid never modifies the
        // caller's list.
        List<String> uids = new ArrayList<>(users);
        uids.add(currentDeltaUser.getUid());
        List<DeltaUsers> newUsersList = deltaUsersRepository.findAllByUserid(uids);
        log.debug("formed new list of users {}", newUsersList);
        
        //посчитаем расхождения - нужно удалить доступы пользователей, которых нет в новом списке
        List<RepAccess> toDel = new ArrayList<>();
        List<RepAccess> toAdd = new ArrayList<>();
        log.debug("comp del access list");
        currentAccessMap.forEach((deltaUsers, repAccess) -> {
            if(!newUsersList.contains(deltaUsers)) {
                toDel.add(repAccess);
            }
        });
        log.debug("comp add access list");
        //и нужно добавить доступы так, чтобы не добавить уже ранее добавленные по данному пользователю
        newUsersList.forEach(deltaUsers->{
            if(!currentAccessMap.containsKey(deltaUsers)) {
                toAdd.add(new RepAccess(report, deltaUsers));
            }
        });
        List<RepAccess> addedAccesess = new ArrayList<>();
        // Deletions are issued before inserts; the two lists never share a user because one is
        // built from users absent from the new list and the other from users absent from the
        // current map.
        repAccessRepository.deleteAll(toDel);
        repAccessRepository.saveAll(toAdd).forEach(addedAccesess::add);
        log.debug("finish addReportAccess, now to report {} have accesses: {}", report.getId(), newUsersList);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: status code must exist in the
     * status table, each out type and attachment must pass its own check, and a given sign option
     * must be accepted by signOptionService. Null out-type or attachment lists are allowed; null
     * entries inside them are not.
     */
    private void validateReportJson(Report report_json) throws ReportReestrAPIException{
        if (!repStatusRepository.existsByCode(report_json.getStatusReport())) {
            throw new ReportReestrAPIException("Illegal report status code.");
        }
        if (report_json.getRepOutTypes()!=null) {
            for (RepOutType repOutType_json : report_json.getRepOutTypes()) {
                validateRepOutTypeJson(repOutType_json);
            }               
        }
        if (report_json.getRepAttaches()!=null) {
            for (RepAttach repAttach_json : report_json.getRepAttaches()) {
                validateRepAttach(repAttach_json);
            }               
        }
        if (report_json.getSignOptionId()!=null && !this.signOptionService.isCorrectSignOption(report_json.getSignOptionId())) {
            throw new ReportReestrAPIException("Illegal sign option by id");
        }
    }
    
    /**
     * A null entry, a null outTypeId and an id unknown to tpkgOutTypeRepository all produce the
     * same exception. The id is narrowed with intValue before lookup, since that repository is
     * keyed by int.
     */
    private void validateRepOutTypeJson(RepOutType repOutType_json) throws ReportReestrAPIException{
        if (repOutType_json != null && repOutType_json.getOutTypeId() != null &&
            tpkgOutTypeRepository.existsById(repOutType_json.getOutTypeId().intValue())) {
            
        } else {
            throw new ReportReestrAPIException("Illegal report out type id.");
        }
    }
    
    /**
     * Accepts a non-null fileType of at most 5 characters: "xlsx" (4) passes, a 6-character type
     * fails. A null attachment also throws with the same message.
     */
    private void validateRepAttach(RepAttach repAttach_json) throws ReportReestrAPIException{
        if (repAttach_json != null && repAttach_json.getFileType() != null &&
            repAttach_json.getFileType().length()<=5) {
            
        } else {
            throw new ReportReestrAPIException("Report Attachment: length field file_type is too mach.");
        }
    }
    
    /**
     * Overwrites every scalar field from the input, including with nulls, then reconciles the
     * child lists. Entries without id become new rows. Entries with an id are updated only when
     * that id belongs to this report; an id from another report is skipped, neither added nor
     * deleted. Stored rows not referenced by any input id are deleted. Unlike updateReportDto,
     * computeRoute is not applied here.
     */
    @Override
    public Report updateReport(Report report_json) throws ReportReestrAPIException{
        validateReportJson(report_json);
        Optional<Report> optionalReport = reportRepository.findById(report_json.getId());
        Report report = null;
        if (optionalReport.isPresent()) {
            report = optionalReport.get();
            report.setDateReport(report_json.getDateReport());
            report.setDateCreate(report_json.getDateCreate());
            report.setDateModif(report_json.getDateModif());
            report.setFileDir(report_json.getFileDir());
            report.setFileName(report_json.getFileName());
            report.setFormCode(report_json.getFormCode());
            report.setBic(report_json.getBic());
            report.setOkud(report_json.getOkud());
            report.setPluginId(report_json.getPluginId());
            report.setPluginVersion(report_json.getPluginVersion());
            report.setStatusReport(report_json.getStatusReport());
            report.setRepName(report_json.getRepName());
            report.setPcRoute(report_json.getPcRoute());
            report.setSignOptionId(report_json.getSignOptionId());
            
            List<RepAttach> repAttaches = report.getRepAttaches(); // исходный список вложений в Репорт
            List<RepAttach> repAttaches_json = report_json.getRepAttaches(); // принятый для исправления список вложений в репорт
            List<RepAttach> repAttaches_result = new ArrayList<>(); // результирующий список вложений в Репорт
            List<RepAttach> repAttaches_toDelete = repAttaches.subList(0, repAttaches.size()); // список вложений для удаления по исправлению вложений Репорта
            if (repAttaches_json != null) {
                for (RepAttach repAttach_json : repAttaches_json) {
                    if (repAttach_json.getId() == null) {
                        RepAttach repAttach_new = new RepAttach();
                        repAttach_new.setFileType(repAttach_json.getFileType());
                        repAttach_new.setFileName(repAttach_json.getFileName());
                        repAttach_new.setNpp(repAttach_json.getNpp());
                        repAttach_new.setPrim(repAttach_json.getPrim());
                        repAttach_new.setReport(report);
                        repAttach_new.setFileLength(repAttach_json.getFileLength());
                        repAttaches_result.add(repAttach_new);
                        continue;
                    }
                    // The lookup is scoped to this report, so an attachment id belonging to a
                    // different report yields null and is ignored.
                    RepAttach repAttach = repAttachRepository.findByIdAndReport(repAttach_json.getId(), report);
                    if (repAttach!=null) { // если вложение для исправления найдено - то исправляем его поля, добавляем в резальтирующий список вложений Репорта
                        repAttaches_toDelete.remove(repAttach); // вложение не нужно удалять, поэтому удаляем его из списка удаляемых вложений (и оно останется учтено в результирующем списке вложений Репорта)
                        repAttach.setFileType(repAttach_json.getFileType());
                        repAttach.setFileName(repAttach_json.getFileName());
                        repAttach.setNpp(repAttach_json.getNpp());
                        repAttach.setPrim(repAttach_json.getPrim());
                        repAttach.setFileLength(repAttach_json.getFileLength());
                        repAttaches_result.add(repAttach);
                    }
                }
            }
            // The new list replaces the entity's children before the leftovers are deleted, so the
            // entity no longer references rows about to be removed.
            report.setRepAttaches(repAttaches_result);
            repAttachRepository.deleteAll(repAttaches_toDelete);

            // Same reconciliation as for attachments, keyed by the output-type row id rather than
            // by outTypeId.
            List<RepOutType> repOutTypes = report.getRepOutTypes(); // исходный список типов отправки Репорта
            List<RepOutType> repOutTypes_json = report_json.getRepOutTypes(); // принятый для исправления список типов отправки Репорта
            List<RepOutType> repOutTypes_result = new ArrayList<>(); // результирующий список типов отправки Репорта
            List<RepOutType> repOutTypes_toDelete = repOutTypes.subList(0, repOutTypes.size()); // список типов отправки для удаления
            if (repOutTypes_json != null) {
                for (RepOutType repOutType_json : repOutTypes_json) {
                    if (repOutType_json.getId() == null) {
                        RepOutType repOutType_new = new RepOutType();
                        repOutType_new.setReport(report);
                        repOutType_new.setOutTypeId(repOutType_json.getOutTypeId());
                        repOutTypes_result.add(repOutType_new);
                        continue;
                    }
                    RepOutType repOutType = repOutTypeRepository.findByIdAndReport(repOutType_json.getId(), report);
                    if (repOutType!=null) { // если тип отправки для исправления найден - то исправляем его, добавляем в результирующий список
                        repOutTypes_toDelete.remove(repOutType); // тип отправки не нужно удалять, поэтому удаляем его из списка удаляемых
                        repOutType.setOutTypeId(repOutType_json.getOutTypeId());
                        repOutTypes_result.add(repOutType);
                    }
                }
            }
            report.setRepOutTypes(repOutTypes_result);
            repOutTypeRepository.deleteAll(repOutTypes_toDelete);
            
            // Reloaded from save so the owner link, access sync and notification see the persisted
            // state.
            report = reportRepository.save(report);
            repUsrLinks(report);
            putReportAccess(report,null);
            this.massMailNotificationService.notifyReport(report);
        } else {
            throw new ReportReestrAPIException("Report id="+report_json.getId()+" not found.");
        }

        return report;
    }
    
    /**
     * Places the file first, picking the source in this order: an explicit filePath, an existing
     * absolute path held in the DTO, or, for FORMED reports only, a file fetched from the plugin.
     * If none applies the DTO's fileDir/fileName are kept as given. With an id it becomes an
     * update, which repeats the file placement with the same filePath. Without an id an existing
     * editable report with the same form code, BIC, report date and plugin blocks creation.
     */
    @Override
    public Long createReportDtoStoreFile(ReportDto reportDto, String filePath) throws ReportReestrAPIException {
        // Checked before anything else since every branch below dereferences the DTO.
        if (reportDto==null) throw new ReportReestrAPIException("Не передан объект отчета");
        if (filePath != null && filePath.length() > 0) {
            storeFiles(reportDto, Path.of(filePath));
        } else {
            if (isReportFileAbsolutePathExist(reportDto)) {
                 storeFilesAbsolutePath(reportDto);
            } else if (reportDto.getStatusReportEnum()!=null && reportDto.getStatusReportEnum().equals(StatusReport.FORMED)) {
                Path file = getReportFileFromPlugin(reportDto);
                storeFiles(reportDto, file);
            }
        }
        // updateReportDtoStoreFile only calls back into this method when the id is null, so the
        // two methods never loop on each other.
        if (reportDto.getId()!=null) {
            reportDto = updateReportDtoStoreFile(reportDto, filePath);
            return reportDto.getId();
        }
        // The duplicate check only sees reports in FORMED, CONTROLLED, CREATED, EDITED or PACKED
        // state, so a deleted or already sent report with the same keys does not block a new one.
        if (this.seekReportBy4(reportDto.getFormCode(), reportDto.getBic(), reportDto.getDateReport(), reportDto.getPluginId()).isPresent()) {
            throw new ReportReestrAPIException("Такой отчет уже присутствует в реестре отчетов Дельта (и не направлен в БР), дублирование не предусмотрено. " +
                "Для добавление такого отчета предварительно удалите его из реестра отчетов.");
        }
        return createReportDto(reportDto);
    }
    
    /**
     * Saves the upload into its own temp directory and hands the absolute path to the String
     * overload, which copies it into storage. The finally block removes the whole temp directory
     * whether or not that call succeeds, suppressing errors. Only the temp-save exception is
     * wrapped here; exceptions from the inner call pass through unchanged.
     */
    @Override
    public Long createReportDtoStoreFile(ReportDto reportDto, MultipartFile multipartFile) throws ReportReestrAPIException {
	try {
		Path filePath = MyFileUtils.saveMultipartFileToTmpDir(multipartFile).toAbsolutePath();
		String filePathString = filePath.toString();
		log.debug("uploaded report file: {}: {}", filePath, filePath.toFile().length());
		Long id;
		try {
			id = createReportDtoStoreFile(reportDto, filePathString);
		} finally {
			// The parent is deleted as a whole because the helper is expected to create a separate
			// directory per upload.
			Path tmpDir = filePath.getParent();
			MyFileUtils.deleteDirWithFilesSupressErrors(tmpDir.toFile());
		}
		return id;
	} catch (SaveMultipartFilesToTmpDirException e) {
		log.error("Error save multipartFile", e);
		throw new ReportReestrAPIException(e);
	}
    }
    
    @Override
    public Long createReportDto(ReportDto report_json) throws ReportReestrAPIException{
        validateReportDtoJson(report_json);
        Report newReport = new Report();
        
        newReport.setDateReport(report_json.getDateReport());
        newReport.setDateCreate(report_json.getDateCreate());
        newReport.setDateModif(report_json.getDateModif());
        newReport.setFileDir(report_json.getFileDir());
        newReport.setFileName(report_json.getFileName());
        newReport.setFormCode(report_json.getFormCode());
        newReport.setBic(report_json.getBic());
        newReport.setOkud(report_json.getOkud());
        newReport.setPluginId(report_json.getPluginId());
        newReport.setPluginVersion(report_json.getPluginVersion());
        newReport.setStatusReport(report_json.getStatusReportEnum().getCode());
        newReport.setRepName(report_json.getRepName());
        newReport.setPcRoute(report_json.getPcRoute());
        newReport.setSignOptionId(report_json.getSignOptionId());
        
        if (report_json.getRepAttaches() != null && report_json.getRepAttaches().size() > 0) {
            List<RepAttach> repAttaches = new ArrayList<>();
            for (RepAttachDto repAttachDto : report_json.getRepAttaches()) {
                RepAttach newRepAttach = new RepAttach();
                newRepAttach.setReport(newReport);
                newRepAttach.setNpp(repAttachDto.getNpp());
                newRepAttach.setFileName(repAttachDto.getFileName());
                newRepAttach.setFileType(repAttachDto.getFileType());
                newRepAttach.setFileLength(repAttachDto.getFileLength());
                newRepAttach.setPrim(repAttachDto.getPrim());
                repAttaches.add(newRepAttach);
            }
            newReport.setRepAttaches(repAttaches);
        }

        // Each enum contributes its id as outTypeId; enums have no row ids, so every row is new.
        if (report_json.getOutTypesEnum() != null && report_json.getOutTypesEnum().size() > 0) {
            List<RepOutType> repOutTypes = new ArrayList<>();
            for (TpkgOutTypes tpkgOutTypes : report_json.getOutTypesEnum()) {
                RepOutType newRepOutType = new RepOutType();
                newRepOutType.setReport(newReport);
                newRepOutType.setOutTypeId(tpkgOutTypes.getId());
                repOutTypes.add(newRepOutType);
            }
            newReport.setRepOutTypes(repOutTypes);
        }
        Report report = reportRepository.save(computeRoute(newReport));
        repUsrLinks(report);
        // The DTO's usersAccess list feeds the access sync, subject to the configuration switch in
        // putReportAccess.
        putReportAccess(report, report_json.getUsersAccess());
        this.massMailNotificationService.notifyReport(report);
        return report.getId();
    }

    /**
     * Builds the source path from the DTO's own fileDir and fileName and re-checks that it is an
     * existing absolute file before copying it into storage.
     */
    private Path storeFilesAbsolutePath(ReportDto reportDto) throws ReportReestrAPIException {
        Path pathFile = Path.of(reportDto.getFileDir(), reportDto.getFileName());
        if (isReportFileAbsolutePathExist(reportDto)) {
            return storeFiles(reportDto, pathFile);
        }
        throw new ReportReestrAPIException("Для сохранения в хранилище отчетов не найден указанный файл отчета " + pathFile);
    }
    
    /**
     * Copies the file into <storage>/reports/<pluginId>/<formCode>/<dateReport>_<dateCreate>/
     * keeping its file name. On success the DTO's fileDir is rewritten to the relative directory
     * and fileName to the bare name, so a later save of the DTO stores the relative location.
     * Returns the relative file path. Example: source /tmp/u/rep.xml gives fileDir
     * reports/p1/F1/<dates> and fileName rep.xml.
     */
    private Path storeFiles(ReportDto reportDto, Path filePath) throws ReportReestrAPIException {
        log.info("Сохранение файла отчета: {}", filePath);
        if (!filePath.toFile().exists()) {
            throw new ReportReestrAPIException("Для сохранения в хранилище отчетов не найден указанный файл отчета:"+filePath);
        }
        Path relativeReportDir = computeRelativeReportDir(reportDto);
        Path reportDir = Path.of(appSettingsService.getStoragePath().toString(), relativeReportDir.toString());
        String fileName = filePath.getFileName().toString();
        Path reportFilePath = Path.of(reportDir.toString(),fileName);
        // After normalisation the target must stay under the storage root; pluginId or formCode
        // values with ".." segments that lead outside it are rejected before any directory is
        // created.
        if (!isInsideStorage(reportFilePath)) {
            throw new ReportReestrAPIException("Недопустимый путь хранения файла отчета: " + relativeReportDir);
        }
        try {
            Files.createDirectories(reportDir);
            // An existing file is made writable and removed first; clearing the DOS read-only flag
            // throws on filesystems without DOS attributes, which is logged at debug level and
            // ignored.
            if (reportFilePath.toFile().exists() && reportFilePath.toFile().isFile()) {
                try {
                    Files.setAttribute(reportFilePath, "dos:readonly", false);
                } catch (UnsupportedOperationException | IOException e) {
                    log.debug("dos:readonly not cleared on {}: {}", reportFilePath, e.getMessage());
                }
                Files.deleteIfExists(reportFilePath);
            }
            // REPLACE_EXISTING still matters when the target exists but is not a regular file, or
            // appears between the delete and the copy.
            Files.copy(filePath, reportFilePath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("ошибка сохранения файла отчета " + e.getMessage(), e);
            throw new ReportReestrAPIException("Ошибка сохранения файла отчета: " + e.getMessage());
        }
        log.info("Место хранения файла отчета: {}", reportFilePath);
        // These two DTO mutations are the only link between the copied file and the record saved
        // afterwards; callers rely on them.
        reportDto.setFileName(fileName);
        reportDto.setFileDir(relativeReportDir.toString());
        return Path.of(relativeReportDir.toString(),fileName);
    }

    /**
     * True only when the DTO names a relative location whose directory and regular file both exist
     * inside storage; any null field, an absolute location or a path leading outside storage gives
     * false.
     */
    private boolean isFileInStore(ReportDto reportDto) {
        if (reportDto==null || reportDto.getFileDir()==null || reportDto.getFileName()==null) {
            return false;
        }
        if (isReportFileAbsolutePath(reportDto)) {
            return false;
        } 
        File storedReportDir = new File(appSettingsService.getStoragePath().toString(), reportDto.getFileDir());
        if (!(storedReportDir.exists() && storedReportDir.isDirectory())) {
            return false;
        }
        Path storedReportPath = Path.of(appSettingsService.getStoragePath().toString(), reportDto.getFileDir(), reportDto.getFileName());
        if (!isInsideStorage(storedReportPath)) {
            return false;
        }
        return (storedReportPath.toFile().exists() && storedReportPath.toFile().isFile());
    }

    /**
     * Both paths are made absolute and normalised before comparing. Path.startsWith compares whole
     * name elements, so a sibling such as /data/store2 is not inside /data/store. The root itself
     * is excluded, so no operation here can target the entire storage directory.
     */
    private boolean isInsideStorage(Path path) {
        Path base = Path.of(appSettingsService.getStoragePath().toString()).toAbsolutePath().normalize();
        Path target = path.toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * File(dir, name) is absolute only when dir is, so a relative fileDir always gives false even
     * if the file exists relative to the working directory.
     */
    private boolean isReportFileAbsolutePathExist(ReportDto reportDto) {
        if (reportDto == null || reportDto.getFileDir() == null || reportDto.getFileName() == null) {
            return false;
        }
        File reportFile = new File(reportDto.getFileDir(), reportDto.getFileName());
        return (reportFile.isAbsolute() && reportFile.exists() && reportFile.isFile());
    }

    /**
     * Same null handling as isReportFileAbsolutePathExist but without touching the filesystem.
     */
    private boolean isReportFileAbsolutePath(ReportDto reportDto) {
        if (reportDto == null || reportDto.getFileDir() == null || reportDto.getFileName() == null) {
            return false;
        }
        File reportFile = new File(reportDto.getFileDir(), reportDto.getFileName());
        return (reportFile.isAbsolute());
    }

    /**
     * storeFiles rewrites a temporary DTO built from the entity, so its result is copied back onto
     * the entity here. The caller still has to save the entity for the new location to be
     * persisted.
     */
    private Path storeReportFile(Report report, Path filePath) throws ReportReestrAPIException {
        Path storedReportFile = storeFiles(reportToReportDto(report), filePath);
        report.setFileDir(storedReportFile.getParent().toString());
        report.setFileName(storedReportFile.getFileName().toString());
        return storedReportFile;
    }

    /**
     * The directory name joins the report date (yyyy-MM-dd) and the creation timestamp
     * (yyyy-MM-dd_HH-mm-ss) with "_", so two records for the same form differing only in creation
     * time get separate folders. A null dateReport, dateCreate, pluginId or formCode throws
     * NullPointerException here.
     */
    private Path computeRelativeReportDir(ReportDto report_json) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        
        String date_report = df.format(report_json.getDateReport());
        String date_create = dtf.format(report_json.getDateCreate());
        return Path.of("reports", report_json.getPluginId(), report_json.getFormCode(), date_report+"_"+date_create);
    }

    /**
     * Same checks and order as validateReportJson, but on the DTO's enums. A null status enum is
     * reported as an illegal status code. It returns true or throws, never false.
     */
    private boolean validateReportDtoJson(ReportDto report_json) throws ReportReestrAPIException {
        boolean valid = true;
        if (report_json.getStatusReportEnum() != null && repStatusRepository.existsByCode(report_json.getStatusReportEnum().getCode())) {
            if (report_json.getOutTypesEnum() != null) {
                for (TpkgOutTypes repOutType_json : report_json.getOutTypesEnum()) {
                    validateTpkgOutTypesJson(repOutType_json);
                }
            }
            if (report_json.getRepAttaches() != null) {
                for (RepAttachDto repAttach_json : report_json.getRepAttaches()) {
                    validateRepAttachDto(repAttach_json);
                }
            }
            if (report_json.getSignOptionId() != null && !this.signOptionService.isCorrectSignOption(report_json.getSignOptionId())) {
                throw new ReportReestrAPIException("Illegal sign option by id");
            }
            return valid;
        } else {
            throw new ReportReestrAPIException("Illegal report status code.");
        }
    }

    /**
     * The id is narrowed with intValue to match the int-keyed repository; a null entry throws the
     * validation exception.
     */
    private void validateTpkgOutTypesJson(TpkgOutTypes repOutType_json) throws ReportReestrAPIException{
        if (repOutType_json != null && tpkgOutTypeRepository.existsById(repOutType_json.getId().intValue())) {
            
        } else {
            throw new ReportReestrAPIException("Illegal report out type.");
        }
    }
    
    /**
     * Same 5-character rule as validateRepAttach, applied to the DTO form.
     */
    private void validateRepAttachDto(RepAttachDto repAttach_json) throws ReportReestrAPIException{
        if (repAttach_json.getFileType() != null &&
            repAttach_json.getFileType().length()<=5) {
            
        } else {
            throw new ReportReestrAPIException("Report Attachment: length field file_type is too mach.");
        }
    }

    /**
     * Without an id this turns into a create. With an id it checks, in order, that the requested
     * status change is allowed, that the record exists, and whether a PACKED report's package must
     * be removed. It then places the file with the same precedence as createReportDtoStoreFile and
     * applies the field update. Status failures surface as unchecked IllegalArgumentException or
     * IllegalStateException, not as ReportReestrAPIException.
     */
    @Override
    public ReportDto updateReportDtoStoreFile(ReportDto reportDto, String filePath) throws ReportReestrAPIException {
        if (reportDto==null) {
            throw new IllegalArgumentException("Не передан объект отчета для редактирования");
        }
        if (reportDto.getId()==null) {
            log.warn("no id reportDto, create new report in reestr: {}", reportDto);
            reportDto.setId(createReportDtoStoreFile(reportDto, filePath));
            return reportDto;
        }
        if (!isAllowedReportStatusToUpdateReportViaAPI(reportDto)) {
            throw new IllegalStateException("Статус отчета в реестре отчетов не позволяет его редактировать");
        }
        Optional<Report> optionalReport = reportRepository.findById(reportDto.getId());
        if (optionalReport.isEmpty()) {
            throw new ReportReestrAPIException("Отчет id="+reportDto.getId()+" не найден в реестре.");
        }
        // needDeleteTpkgBeforeChangeReport either approves deletion, returns false for non-PACKED
        // reports, or throws; the package is removed before the file and record are changed.
        if (needDeleteTpkgBeforeChangeReport(optionalReport.get())) {
            //удаляем упаковку отчета
            this.transportPackageOutService.deleteTpkgOutByReport(optionalReport.get().getId());
        }
        if (filePath != null && filePath.length() > 0) {
            storeFiles(reportDto, Path.of(filePath));
        } else {
            if (isReportFileAbsolutePathExist(reportDto)) {
                 storeFilesAbsolutePath(reportDto);
            } else if (reportDto.getStatusReportEnum()!=null && reportDto.getStatusReportEnum().equals(StatusReport.FORMED)) {
                Path file = getReportFileFromPlugin(reportDto);
                storeFiles(reportDto, file);
            }
        }
        return updateReportDto(reportDto);
    }

    /**
     * Same temp-directory handling as the multipart create overload: upload saved to its own temp
     * directory, absolute path passed on, directory removed in finally.
     */
    @Override
    public ReportDto updateReportDtoStoreFile(ReportDto reportDto, MultipartFile multipartFile) throws ReportReestrAPIException {
        try {
            Path filePath = MyFileUtils.saveMultipartFileToTmpDir(multipartFile).toAbsolutePath();
            String filePathString = filePath.toString();
            log.debug("uploaded report file: {}: {}", filePath, filePath.toFile().length());
            ReportDto result;
            try {
                result = updateReportDtoStoreFile(reportDto, filePathString);
            } finally {
                Path tmpDir = filePath.getParent();
                MyFileUtils.deleteDirWithFilesSupressErrors(tmpDir.toFile());
            }
            return result;
        } catch (SaveMultipartFilesToTmpDirException e) {
            log.error("Error save multipartFile", e);
            throw new ReportReestrAPIException(e);
        }
    }

    /**
     * A stored status code above 10 returns false, and the caller turns that into
     * IllegalStateException. Otherwise the requested status must be set and its code must not
     * exceed PACKED's, or IllegalArgumentException is thrown. A missing id, a missing record and a
     * null stored status also throw rather than return false.
     */
    private boolean isAllowedReportStatusToUpdateReportViaAPI(ReportDto reportDto) {
        if (reportDto==null || reportDto.getId()==null) throw new IllegalArgumentException("Не задан отчет для редактирования");
        
        Optional<Report> optionalReport = reportRepository.findById(reportDto.getId());
        if (optionalReport.isEmpty()) {
            throw new IllegalArgumentException("Отчет с таким идентификатором не найден в реестре");
        }
        
        Report report = optionalReport.get();
        if (report.getStatusReport()==null) {
            log.error("Ошибка статуса отчета в реестре отчетной информации = null!");
            throw new IllegalStateException("Ошибка статуса в реестре отчетной информации = null!");
        }
        //если отчет на любом этапе отправки, удаленный оператором или при чтении подтверждений ошибки - он не должен редактоваться!
        if (report.getStatusReport()>10) {
            return false;
        } else {
            if (reportDto.getStatusReportEnum()!=null && 
                reportDto.getStatusReportEnum().getCode()<=RepStatusEnum.PACKED.getCode()) {
                //проверка заданного для редактирования статуса
                //статус задаваемый для редактирования должен быть не более Упакован
                if (reportDto.getStatusReportEnum()!=null && 
                    reportDto.getStatusReportEnum().getCode() <= RepStatusEnum.PACKED.getCode()) {
                    return true;
                } else {
                    log.error("Задан недопустимый статус отчета для задания через API:{}", reportDto.getStatusReportEnum());
                    throw new IllegalArgumentException("Задан недопустимый статус отчета для задания через API. " + reportDto.getStatusReportEnum());
                }
            } else {
                log.error("Задан недопустимый статус отчета для задания через API:{}", reportDto.getStatusReportEnum());
                throw new IllegalArgumentException("Задан недопустимый статус отчета для задания через API. " + reportDto.getStatusReportEnum());
            }
        }
    }
    
    /**
     * Only PACKED reports need attention. With no packages the record is reset to FORMED and saved
     * before throwing, so the caller can retry. Exactly one package that passes
     * iaAllowAutoDeleteTpkg gives true. Several packages, or one that cannot be removed
     * automatically, throw with the package GUIDs each followed by a comma, e.g. "g1,g2,".
     */
    private boolean needDeleteTpkgBeforeChangeReport(Report report) { 
        if (report.getStatusReport() !=null && report.getStatusReport().equals(RepStatusEnum.PACKED.getCode())) {
            log.warn("State of report {} is packed. Try change packed report, need delete tpkg_out before.", report.getId());
            List<TpkgOut> tpkgOutList = this.tpkgOutRepo.findByReportId(report.getId());
            if (tpkgOutList.size()==0) {
                log.warn("state Packed of report is not valid, found 0 tpkgs, set state formed");
                report.setStatusReport(RepStatusEnum.FORMED.getCode());
                this.reportRepository.save(report);
                throw new IllegalStateException("Отчет в статусе Упакован, однако не найдена упаковка отчета, статус в реестре отчетов был изменен на Сформирован, повторите отправку отчета");
            } else if (tpkgOutList.size()==1 && iaAllowAutoDeleteTpkg(tpkgOutList.get(0))) {
                log.info("is allow to delete tpkg {}.", tpkgOutList.get(0).getGuidTpkg());
                return true;
            } else {
                String guids = tpkgOutList.stream().map(tpkgOut->tpkgOut.getGuidTpkg()+",").collect(Collectors.joining());
                throw new IllegalStateException("Отчет в статусе Упакован, требуется либо удалить упаковку " + guids + " либо отправить ее в ЛК.");
            }
        } 
        return false;
    }

    /**
     * Every condition must hold: uiShell equal to 0, state FORMED, NEED_SIGN or NEED_ENCRYPT, type
     * other than INTO_ONE_FILE, a sign option set, and no sign rows counted with isSigned value 2
     * for this package.
     */
    private boolean iaAllowAutoDeleteTpkg(TpkgOut tpkgOut) {
        //автоудаление допустимо для упаковки с uiShell=0 в статусе сформирована, требует подписи или шифрования, без подписанных файлов
        return tpkgOut.getUiShell()!=null && tpkgOut.getUiShell().equals(0) && 
        (tpkgOut.getStateId().equals(TpkgOutStateEnum.FORMED.getId()) || 
        tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_SIGN.getId()) ||
        tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_ENCRYPT.getId())) && !tpkgOut.getTypeId().equals(TpkgOutOptsEnum.INTO_ONE_FILE.getId()) &&
        tpkgOut.getSignOptionId()!=null && this.tpkgOutSignRepo.countTpkgOutSignsByTpkgOutIdAndIsSigned(tpkgOut.getId(),2)==0;
    }

    /**
     * Validates and overwrites the record's scalar fields from the DTO, then reconciles children.
     * Attachments are matched by row id, and an id that belongs to another report is skipped. Out
     * types are matched by outTypeId value, not by row id. Example: stored types [1,3], DTO [3,4]
     * keeps the row for 3, adds a row for 4 and deletes the row for 1. Route default, owner link,
     * access sync and notification follow the save.
     */
    @Override
    public ReportDto updateReportDto(ReportDto reportDto) throws ReportReestrAPIException {
        validateReportDtoJson(reportDto);
        Optional<Report> optionalReport = reportRepository.findById(reportDto.getId());
        Report report = null;
        if (optionalReport.isPresent()) {
            report = optionalReport.get();
            report.setDateReport(reportDto.getDateReport());
            report.setDateCreate(reportDto.getDateCreate());
            report.setDateModif(reportDto.getDateModif());
            report.setFileDir(reportDto.getFileDir());
            report.setFileName(reportDto.getFileName());
            report.setFormCode(reportDto.getFormCode());
            report.setBic(reportDto.getBic());
            report.setOkud(reportDto.getOkud());
            report.setPluginId(reportDto.getPluginId());
            report.setPluginVersion(reportDto.getPluginVersion());
            report.setStatusReport(reportDto.getStatusReportEnum().getCode());
            report.setRepName(reportDto.getRepName());
            report.setPcRoute(reportDto.getPcRoute());
            report.setSignOptionId(reportDto.getSignOptionId());
            
            List<RepAttach> repAttaches = report.getRepAttaches(); // исходный список вложений в Репорт
            List<RepAttachDto> repAttaches_json = reportDto.getRepAttaches(); // принятый для исправления список вложений в репорт
            List<RepAttach> repAttaches_result = new ArrayList<>(); // результирующий список вложений в Репорт
            // A separate copy, so removing kept attachments from it leaves the report's own list
            // untouched.
            List<RepAttach> repAttaches_toDelete = new ArrayList<>(repAttaches); // список вложений для удаления по исправлению вложений Репорта
            if (repAttaches_json != null) {
                for (RepAttachDto repAttach_json : repAttaches_json) {
                    if (repAttach_json.getId() == null) {
                        RepAttach repAttach_new = new RepAttach();
                        repAttach_new.setFileType(repAttach_json.getFileType());
                        repAttach_new.setFileName(repAttach_json.getFileName());
                        repAttach_new.setNpp(repAttach_json.getNpp());
                        repAttach_new.setPrim(repAttach_json.getPrim());
                        repAttach_new.setReport(report);
                        repAttach_new.setFileLength(repAttach_json.getFileLength());
                        repAttaches_result.add(repAttach_new);
                        continue;
                    }
                    RepAttach repAttach = repAttachRepository.findByIdAndReport(repAttach_json.getId(), report);
                    if (repAttach!=null) { // если вложение для исправления найдено - то исправляем его поля, добавляем в резальтирующий список вложений Репорта
                        repAttaches_toDelete.remove(repAttach); // вложение не нужно удалять, поэтому удаляем его из списка удаляемых вложений (и оно останется учтено в результирующем списке вложений Репорта)
                        repAttach.setFileType(repAttach_json.getFileType());
                        repAttach.setFileName(repAttach_json.getFileName());
                        repAttach.setNpp(repAttach_json.getNpp());
                        repAttach.setPrim(repAttach_json.getPrim());
                        repAttach.setFileLength(repAttach_json.getFileLength());
                        repAttaches_result.add(repAttach);
                    }
                }
            }
            report.setRepAttaches(repAttaches_result);
            repAttachRepository.deleteAll(repAttaches_toDelete);

            List<RepOutType> repOutTypes = report.getRepOutTypes(); // исходный список типов отправки Репорта
            List<TpkgOutTypes> outTypesEnum_json = reportDto.getOutTypesEnum(); // принятый для исправления список типов отправки Репорта
            List<RepOutType> repOutTypes_result = new ArrayList<>(); // результирующий список типов отправки Репорта
            // Copied for the same reason; the stored list itself is edited in place further down.
            List<RepOutType> repOutTypes_toDelete = new ArrayList<>(repOutTypes); // список типов отправки для удаления
            if (outTypesEnum_json != null) {
                for (TpkgOutTypes repOutType_json : outTypesEnum_json) {
                    RepOutType repOutType = null;
                    // Linear scan; when several stored rows share the same outTypeId the last one
                    // wins, and the others stay in the delete list.
                    for (RepOutType repOutType1 : repOutTypes) {
                        if (repOutType1.getOutTypeId().equals(repOutType_json.getId())) {
                            repOutType = repOutType1;
                        }
                    }
                    if (repOutType!=null) { // если такой тип отправки уже есть - оставляем его в результирующем списке
                        repOutTypes_toDelete.remove(repOutType); // тип отправки не нужно удалять, поэтому удаляем его из списка удаляемых
                        repOutTypes_result.add(repOutType);
                        continue;
                    }
                    RepOutType repOutType_new = new RepOutType();
                    repOutType_new.setReport(report);
                    repOutType_new.setOutTypeId(repOutType_json.getId());
                    repOutTypes_result.add(repOutType_new);
                    // The new row is appended to the report's own list, which is the list that
                    // gets saved; repOutTypes_result is only a local record of the kept and added
                    // rows.
                    repOutTypes.add(repOutType_new);
                }
            }
            // Continuing the example: the list [r1,r3,r4] loses r1 and leaves [r3,r4] on the
            // entity before it is saved.
            repOutTypes.removeAll(repOutTypes_toDelete);
            report = reportRepository.save(computeRoute(report));
            repUsrLinks(report);
            putReportAccess(report, reportDto.getUsersAccess());
            // Stale out-type rows are deleted only after the report has been saved without them.
            repOutTypeRepository.deleteAll(repOutTypes_toDelete);
            this.massMailNotificationService.notifyReport(report);
            // Converted back through reportToReportDto, so the caller gets persisted ids and the
            // stored route.
            return reportToReportDto(report);
        } else {
            throw new ReportReestrAPIException("Report id="+reportDto.getId()+" not found.");
        }
    }
    
    @Override
    public Report getReport(Long id) throws ReportReestrAPINotFoundException{
        // Unlike most lookups here it signals absence with the not-found exception, which
        // putPackSend relies on to pick its create branch.
        return reportRepository.findById(id).orElseThrow(new ReportReestrAPINotFoundException("Отчет с таким идентификатором не найден"));
    }
    
    /**
     * Resolves ids one by one and keeps input order; the first missing id throws, and a repeated
     * id yields the same report twice.
     */
    @Override
    public List<Report> getReportsByIds(Long[] reportIds) throws ReportReestrAPIException {
        if (reportIds==null) throw new ReportReestrAPIException("Не задан список отчетов");
        List<Report> reports = new ArrayList<>();
        for (Long reportId : reportIds) {
            Optional<Report> reportOpt = reportRepository.findById(reportId);
            if (!reportOpt.isPresent()) {
                log.error("No report in DB by id={}", reportId);
                throw new ReportReestrAPIException("Не найден отчет с идентификатором " + reportId + " в реестре отчетной информации");
            } else {
                reports.add(reportOpt.get());
            }
        }
        if (reports.size()<reportIds.length) {
            throw new ReportReestrAPIException("Не все отчеты по списку идентификаторов отчетов найдены в реестре отчетной информации");
        }
        return reports;
    }
    
    /**
     * Returns the newest record by dateCreate among reports still in an editable or packed state
     * (FORMED, CONTROLLED, CREATED, EDITED, PACKED), throwing the not-found exception when none
     * match.
     */
    @Override
    public Report getReportByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId) throws ReportReestrAPINotFoundException {
        List<Integer> statusReportList = new ArrayList();
        statusReportList.add(StatusReport.FORMED.getCode());
        statusReportList.add(StatusReport.CONTROLLED.getCode());
        statusReportList.add(StatusReport.CREATED.getCode());
        statusReportList.add(StatusReport.EDITED.getCode());
        statusReportList.add(StatusReport.PACKED.getCode());
        Report report = reportRepository.findFirstByFormCodeAndBicAndDateReportAndPluginIdAndStatusReportInOrderByDateCreateDesc(formCode, bic, dateReport, pluginId, statusReportList).orElseThrow(new ReportReestrAPINotFoundException("Отчет с такими параметрами не найден"));
        return report;
    }
    
    /**
     * Same query and status set as the method above, but returns an Optional for the duplicate
     * check instead of throwing.
     */
    private Optional<Report> seekReportBy4(String formCode, String bic, LocalDate dateReport, String pluginId) {
        List<Integer> statusReportList = new ArrayList();
        statusReportList.add(StatusReport.FORMED.getCode());
        statusReportList.add(StatusReport.CONTROLLED.getCode());
        statusReportList.add(StatusReport.CREATED.getCode());
        statusReportList.add(StatusReport.EDITED.getCode());
        statusReportList.add(StatusReport.PACKED.getCode());
        return reportRepository.findFirstByFormCodeAndBicAndDateReportAndPluginIdAndStatusReportInOrderByDateCreateDesc(formCode, bic, dateReport, pluginId, statusReportList);
    }
    
    /**
     * Status set here starts at FORMED and covers every sending and receipt outcome, but leaves
     * out CREATED, EDITED, CONTROLLED and deleted reports.
     */
    @Override
    public Report getFormedReportByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId) throws ReportReestrAPINotFoundException {
        List<Integer> statusReportList = new ArrayList<>();
        statusReportList.add(StatusReport.FORMED.getCode());
        statusReportList.add(StatusReport.PACKED.getCode());
        statusReportList.add(StatusReport.SENDED.getCode());
        statusReportList.add(StatusReport.TALK_LOADED.getCode());
        statusReportList.add(StatusReport.TALK_NOT_LOADED.getCode());
        statusReportList.add(StatusReport.TALK_RECEIVED.getCode());
        statusReportList.add(StatusReport.TALK_NOT_RECEIVED.getCode());
        statusReportList.add(StatusReport.TALK_REGISTERED.getCode());
        statusReportList.add(StatusReport.TALK_NOT_REGISTERED.getCode());
        statusReportList.add(StatusReport.TK_RECEIVED.getCode());
        statusReportList.add(StatusReport.TK_NOT_RECEIVED.getCode());
        statusReportList.add(StatusReport.OES_RECEIVED.getCode());
        statusReportList.add(StatusReport.OES_NOT_RECEIVED.getCode());
        statusReportList.add(StatusReport.OES_ACCEPTED.getCode());
        statusReportList.add(StatusReport.OES_NOT_ACCEPTED.getCode());
        statusReportList.add(StatusReport.OES_ACCEPTED_W_WARNINGS.getCode());
        Report report = reportRepository.findFirstByFormCodeAndBicAndDateReportAndPluginIdAndStatusReportInOrderByDateCreateDesc(formCode, bic, dateReport, pluginId, statusReportList).orElseThrow(new ReportReestrAPINotFoundException("Отчет с такими параметрами не найден"));
        return report;
    }
    
    @Override
    public ReportDto getReportDto(Long id) throws ReportReestrAPINotFoundException {
        return reportToReportDto(getReport(id));
    }
    
    @Override
    public ReportDto getReportDtoByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId) throws ReportReestrAPINotFoundException {
        return reportToReportDto(getReportByFormCodeAndBicAndDateReportAndPluginId(formCode, bic, dateReport, pluginId));
    }
    
    /**
     * Deletion happens in two calls. The first marks the report DELETED, and only from CREATED,
     * EDITED, CONTROLLED or FORMED. A second call on an already DELETED report removes the row and
     * its storage directory.
     */
    @Override
    public void deleteReport(long reportId) throws ReportReestrAPIException, ReportReestrAPINotFoundException {
        Optional<Report> reportOptional = reportRepository.findById(reportId);
        if (reportOptional.isEmpty()) {
            throw new ReportReestrAPINotFoundException("Отчет с таким идентификатором не найден");
        }
        Report report = reportOptional.get();
        if (report.getStatusReport()!=null && report.getStatusReport().equals(RepStatusEnum.DELETED.getCode())) {
            deleteReportFinaly(report);
        } else {
            setDeletedOnReport(report);
        }
    }

    /**
     * The database row is deleted before the files, so a failure while removing the directory is
     * reported after the row delete was issued. A null report or null id does nothing.
     */
    @Override
    public void deleteReportFinaly(Report report) throws ReportReestrAPIException {
        if (report != null && report.getId() != null) {
            //удалить отчет в БД
            reportRepository.deleteById(report.getId());
            //и удалить файлы
            deleteReportDirWithFiles(report);
        }
    }

    /**
     * Removes the report's whole storage directory, not only the report file. It throws when
     * fileDir is missing, resolves outside storage or is not an existing directory, and wraps IO
     * and invalid-path errors.
     */
    private void deleteReportDirWithFiles(Report report) throws ReportReestrAPIException {
        if (report==null || report.getFileDir() == null) {
            log.error("Error deleting report dir with files: no report or report not set report dir: {}", report);
            throw new ReportReestrAPIException("Ошибка при удалении файлов отчета: ошибка данных, не задан отчет либо директория хранения отчета");
        }
        try {
            Path storedReportPath = Path.of(appSettingsService.getStoragePath().toString(), report.getFileDir());
            if (!isInsideStorage(storedReportPath)) {
                log.error("Error deleting report dir with files, dir is outside of storage: {}", storedReportPath);
                throw new ReportReestrAPIException("Ошибка при удалении файлов отчета: недопустимая директория хранения отчета");
            }
            if (!storedReportPath.toFile().exists() || !storedReportPath.toFile().isDirectory()) {
                log.error("Error deleting report dir with files, dir not exists: {}", storedReportPath);
                throw new ReportReestrAPIException("Ошибка при удалении файлов отчета: отсутствует директория хранения отчета");
            }
            MyFileUtils.deleteDirWithFiles(storedReportPath.toFile());
        } catch (IOException | InvalidPathException e) {
            log.error("Error deleting report dir with files: {}", e);
            throw new ReportReestrAPIException("Ошибка при удалении файлов отчета", e);
        }
    }

    /**
     * Marks the report deleted, stamps dateModif with the current time and notifies. Files are
     * left in place until the final delete.
     */
    private void setDeletedOnReport(Report report) throws ReportReestrAPIException {
        if (!isMaySetDeletedOnReport(report)) {
            throw new ReportReestrAPIException("Текущий статус отчета не предполагает его удаления");
        }
        report.setStatusReport(RepStatusEnum.DELETED.getCode());
        report.setDateModif(LocalDateTime.now());
        reportRepository.save(report);
        log.info("delete report: report {} set to been deleted", report.getId());
        this.massMailNotificationService.notifyReport(report);
    }

    /**
     * True only for a non-null report whose status is CREATED, EDITED, CONTROLLED or FORMED;
     * packed, sent or already deleted reports give false.
     */
    @Override
    public boolean isMaySetDeletedOnReport(Report report) {
        boolean result = report != null && report.getStatusReport() != null;
        if (result) {
            Integer status = report.getStatusReport();
            result = status.equals(RepStatusEnum.CREATED.getCode()) ||
                     status.equals(RepStatusEnum.EDITED.getCode()) ||
                     status.equals(RepStatusEnum.CONTROLLED.getCode()) ||
                     status.equals(RepStatusEnum.FORMED.getCode());
        }
        return result;
    }
    
    /**
     * Validation runs before the report lookup. Any id in the input is ignored and a new row is
     * created under the given report.
     */
    @Override
    public Long createRepAttach(Long reportId, RepAttach repAttach_json) throws ReportReestrAPIException{
        validateRepAttach(repAttach_json);
        RepAttach repAttach = new RepAttach();
        repAttach.setReport(reportRepository.findById(reportId).orElseThrow(new ReportReestrAPIException("Report id="+reportId+" not found.")));
        repAttach.setFileType(repAttach_json.getFileType());
        repAttach.setFileName(repAttach_json.getFileName());
        repAttach.setNpp(repAttach_json.getNpp());
        repAttach.setPrim(repAttach_json.getPrim());
        repAttach.setFileLength(repAttach_json.getFileLength());
        return repAttachRepository.save(repAttach).getId();
    }
    
    /**
     * Signals a missing attachment with null rather than an exception, unlike the report lookups.
     */
    @Override
    public RepAttach getRepAttach(Long repAttachId) throws ReportReestrAPIException {
        return repAttachRepository.findById(repAttachId).orElse(null);
    }

    /**
     * A missing report throws; a report with no attachments gives whatever the repository returns
     * for it.
     */
    @Override
    public List<RepAttach> getRepAttaches(Long reportId) throws ReportReestrAPIException{
        return repAttachRepository.findRepAttachesByReport(reportRepository.findById(reportId).orElseThrow(new ReportReestrAPIException("Report id="+reportId+" not found.")));
    }
    
    /**
     * Updates only the descriptive fields; the attachment stays linked to its current report.
     */
    @Override
    public RepAttach updateRepAttach(RepAttach repAttach_json) throws ReportReestrAPIException {
        validateRepAttach(repAttach_json);
        RepAttach repAttach = repAttachRepository.findById(repAttach_json.getId()).orElseThrow(new ReportReestrAPIException("Report Attach id=" + repAttach_json.getId() + " not found."));
        repAttach.setFileType(repAttach_json.getFileType());
        repAttach.setFileName(repAttach_json.getFileName());
        repAttach.setNpp(repAttach_json.getNpp());
        repAttach.setPrim(repAttach_json.getPrim());
        repAttach.setFileLength(repAttach_json.getFileLength());
        return repAttachRepository.save(repAttach);
    }
    
    @Override
    public void deleteRepAttach(Long repAttachId) {
        repAttachRepository.deleteById(repAttachId);
    }
    
    /**
     * As with attachments, the out type is validated before the report is looked up, and only
     * outTypeId is taken from the input.
     */
    @Override
    public Long createRepOutType(Long reportId, RepOutType repOutType_json) throws ReportReestrAPIException {
        validateRepOutTypeJson(repOutType_json);
        RepOutType repOutType = new RepOutType();
        repOutType.setReport(reportRepository.findById(reportId).orElseThrow(new ReportReestrAPIException("Report id="+reportId+" not found.")));
        repOutType.setOutTypeId(repOutType_json.getOutTypeId());
        return repOutTypeRepository.save(repOutType).getId();
    }
    
    @Override
    public RepOutType getRepOutType(Long repOutTypeId) {
        return repOutTypeRepository.findById(repOutTypeId).orElse(null);
    }
    
    @Override
    public List<RepOutType> getRepOutTypes(Long reportId) throws ReportReestrAPIException{
        return repOutTypeRepository.findRepOutTypesByReport(reportRepository.findById(reportId).orElseThrow(new ReportReestrAPIException("Report id="+reportId+" not found.")));
    }
    
    /**
     * Only outTypeId can change; the row keeps its report.
     */
    @Override
    public RepOutType updateRepOutType(RepOutType repOutType_json) throws ReportReestrAPIException{
        validateRepOutTypeJson(repOutType_json);
        RepOutType repOutType =repOutTypeRepository.findById(repOutType_json.getId()).orElseThrow(new ReportReestrAPIException("Report Attach id=" + repOutType_json.getId() + " not found."));
        repOutType.setOutTypeId(repOutType_json.getOutTypeId());
        return repOutTypeRepository.save(repOutType);
    }
    
    @Override
    public void deleteRepOutType(Long repOutTypeId) {
        repOutTypeRepository.deleteById(repOutTypeId);
    }

    @Override
    public List<RepStatus> getRepStatuses() {
        // The cast works only when the repository's findAll returns a List implementation; any
        // other Iterable would fail with ClassCastException.
        return (List<RepStatus>) repStatusRepository.findAll();
    }

    @Override
    public List<TpkgOutType> getTpkgOutTypes() {
        return (List<TpkgOutType>) tpkgOutTypeRepository.findAll();
    }
    
    /**
     * The status code is turned back into an enum via StatusReport.getByCode, and both child lists
     * are iterated, so they must be non-null. The last constructor argument is passed as null.
     */
    private ReportDto reportToReportDto(Report report) {
        List<RepAttachDto> repAttaches = repAttachesToRepAttachesDto(report.getRepAttaches());
        List<TpkgOutTypes> outTypesEnum = repOutTypesToEnums(report.getRepOutTypes());
        return new ReportDto(
                report.getId(),
                report.getDateReport(),
                report.getDateCreate(),
                report.getDateModif(),
                report.getPluginId(),
                report.getPluginVersion(),
                StatusReport.getByCode(report.getStatusReport()),
                report.getRepName(),
                report.getFileName(),
                report.getFileDir(),
                report.getFormCode(),
                report.getBic(),
                report.getOkud(),
                report.getPcRoute(),
                report.getSignOptionId(),
                repAttaches,
                outTypesEnum,
                null
        );
    }

    /**
     * Keeps the order of the entity list and maps one DTO per row, including its id, so a later
     * update can match rows by id.
     */
    private List<RepAttachDto> repAttachesToRepAttachesDto(List<RepAttach> repAttaches) {
        List<RepAttachDto> repAttachesDto = new ArrayList<>();
        repAttaches.forEach((repAttach) -> {
            repAttachesDto.add(repAttachToRepAttachDto(repAttach));
        });
        return repAttachesDto;
    }

    private RepAttachDto repAttachToRepAttachDto(RepAttach repAttach) {
        return new RepAttachDto(
                repAttach.getId(),
                repAttach.getNpp(),
                repAttach.getFileName(),
                repAttach.getFileType(),
                repAttach.getFileLength(),
                repAttach.getPrim()
        );
    }

    /**
     * Only the outTypeId survives the conversion; row ids are lost, which is why updateReportDto
     * matches out types by value.
     */
    private List<TpkgOutTypes> repOutTypesToEnums(List<RepOutType> repOutTypes) {
        List<TpkgOutTypes> tpkgOutTypes = new ArrayList<>();
        repOutTypes.forEach((repOutType) -> {
            tpkgOutTypes.add(TpkgOutTypes.getById(repOutType.getOutTypeId()));
        });
        return tpkgOutTypes;
    }

    /**
     * Fills pcRoute with the fixed value only when it is null or empty and okud equals the given
     * code; an explicit route is never replaced. The same object is mutated and returned.
     */
    private Report computeRoute(Report report) {
        if (
                (
                        report.getPcRoute()==null
                        ||
                        (
                                report.getPcRoute()!=null
                                && report.getPcRoute().isEmpty()
                        )
                )
                && report.getOkud()!=null && report.getOkud().equals("0409310")
        ) {
            report.setPcRoute("Zadacha_113");
        }
        return report;
    }
    
    /**
     * Delegates with the loaded entity, so a missing id raises the not-found exception before any
     * file work.
     */
    @Override
    public Path getStoredReportFile(Long id) throws ReportReestrAPIException, ReportReestrAPINotFoundException{
        //берем информацию по отчету из реестра.
        Report report = this.getReport(id);
        return this.getStoredReportFile(report);
    }
    
    /**
     * Returns a temporary copy of the stored report file, so the caller can delete it without
     * touching storage. If the record holds no usable in-storage file, the file is requested from
     * the plugin, copied into storage, the record is saved with the new location, and a temp copy
     * of that is returned.
     */
    @Override
    public Path getStoredReportFile(Report report) throws ReportReestrAPIException {
        //если указан файл с абсолютным путем, то сбросить информацию об этом в отчете
        if (report.getFileDir()!=null && report.getFileDir().contains(":")) {
            report.setFileDir(null);
            report.setFileName(null);
        }
        Path storedReportPath = null;
        if (report.getFileDir()!=null && report.getFileName()!=null) {
            Path candidatePath = Path.of(appSettingsService.getStoragePath().toString(),report.getFileDir(),report.getFileName());
            // A candidate resolving outside storage is not used and falls through to the plugin
            // fetch.
            if (isInsideStorage(candidatePath)) {
                storedReportPath = candidatePath;
            }
        }
        if (storedReportPath!=null && storedReportPath.toFile().exists() && storedReportPath.toFile().isFile()) {
            try {
                //возвращаем копию файла отчета во временной директории
                Path tempFile = MyFileUtils.copyFileToTempDir(storedReportPath);
                return tempFile;
            } catch (IOException e) {
                throw new ReportReestrAPIException(e);
            }
        }
        // The plugin's returned file is checked to exist as a regular file before it is stored.
        Plugin plugin = this.pluginsRegister.findById(report.getPluginId());
        //если не найден, то пытаемся взять файл через расширение
        try {
            File reportFile = this.pluginClient.getReportFile(plugin,report.getDateReport(), report.getBic(), report.getFormCode());
            if (!reportFile.exists() || !reportFile.isFile()) {
                throw new ReportReestrAPIException("Файл отчета не найден после запроса в расширении:"+reportFile.toPath());
            }
            //Сохранить файл отчета в папке отчета
            storeReportFile(report, reportFile.toPath());
            //обновить ссылку на файл в БД отчетных данных
            reportRepository.save(report);
            //и обратно возвращаем
            storedReportPath = Path.of(appSettingsService.getStoragePath().toString(),report.getFileDir(),report.getFileName());
            // Rebuilt from the relative fields that storeReportFile just wrote onto the entity.
            Path tempFile = MyFileUtils.copyFileToTempDir(storedReportPath);
            return tempFile;
        } catch ( GetReportFileException | IOException e) {
            throw new ReportReestrAPIException(e);
        }
    }
    
    /**
     * Returns the plugin's file path as is; the caller copies it into storage with storeFiles.
     */
    private Path getReportFileFromPlugin(ReportDto reportDto) throws ReportReestrAPIException {
        Plugin plugin = this.pluginsRegister.findById(reportDto.getPluginId());
        //берем файл отчета через расширение
        try {
            File reportFile = this.pluginClient.getReportFile(plugin,reportDto.getDateReport(), reportDto.getBic(), reportDto.getFormCode());
            if (!reportFile.exists() || !reportFile.isFile()) {
                throw new ReportReestrAPIException("Файл отчета не найден после запроса в расширении:"+reportFile.toPath());
            }
            return reportFile.toPath();
        } catch ( GetReportFileException e) {
            throw new ReportReestrAPIException(e);
        }
    }

    /**
     * Maps package file states 1 to 15 onto report statuses; any other state, a null input, or a
     * report that no longer exists leaves the record untouched.
     */
    @Override
    public void updateReportStatus(TpkgOutFile tpkgOutFile) {
        if (tpkgOutFile==null || tpkgOutFile.getReportId()==null || tpkgOutFile.getStateId()==null) {
            return;
        }
        Optional<Report> reportOptional = this.reportRepository.findById(tpkgOutFile.getReportId());
        if (reportOptional.isEmpty()) return; //отчет уже удален, статус не меняем
        Report report = reportOptional.get();
        StatusReport statusReport = null;
        // миграция по состояниям
        switch (tpkgOutFile.getStateId()) {
            case 1: statusReport = StatusReport.PACKED; break;
            case 2: statusReport = StatusReport.SENDED; break;
            case 3: statusReport = StatusReport.TK_RECEIVED; break; 
            case 4: statusReport = StatusReport.TK_NOT_RECEIVED; break;
            case 5: statusReport = StatusReport.OES_RECEIVED; break;
            case 6: statusReport = StatusReport.OES_NOT_RECEIVED; break;
            case 7: statusReport = StatusReport.OES_ACCEPTED; break;
            case 8: statusReport = StatusReport.OES_NOT_ACCEPTED; break;   
            case 9: statusReport = StatusReport.OES_ACCEPTED_W_WARNINGS; break;   
            case 10: statusReport = StatusReport.TALK_LOADED; break;
            case 11: statusReport = StatusReport.TALK_NOT_LOADED; break;
            case 12: statusReport = StatusReport.TALK_RECEIVED; break;
            case 13: statusReport = StatusReport.TALK_NOT_RECEIVED; break;
            case 14: statusReport = StatusReport.TALK_REGISTERED; break;
            case 15: statusReport = StatusReport.TALK_NOT_REGISTERED; break; 
        }
        if (statusReport == null) {
            return;
        }
        //отчет может быть нескольким упаковками представлен
        //у каждой упаковки может быть результат проведения регок
        //которые могут отличаться или повторяться для разных упаковок
        //и поэтому при определении статуса для репорта нужно сравнить пред статус с вновь заданным
        if (report.getStatusReport()==null || report.getStatusReport()<statusReport.getCode() ||
            statusReport.equals(StatusReport.OES_ACCEPTED) || 
            statusReport.equals(StatusReport.OES_NOT_ACCEPTED) || 
            statusReport.equals(StatusReport.OES_ACCEPTED_W_WARNINGS)
        ) {
                report.setStatusReport(statusReport.getCode());
                this.reportRepository.save(report);
        }
    }

    @Override
    public List<SignOption> getSignOptions() {
        return this.signOptionService.getSignOptions();
    }
    
    /**
     * Stores the upload as a FORMED report, packages it and sends the package. With an id it is a
     * plain update. Without an id, the newest editable report with the same four keys is updated
     * if found; otherwise a new record is created. Missing input yields a Result with code 1
     * instead of an exception. A packaging Result that is null or has a non-zero code is returned
     * unchanged, without sending.
     */
    @Override
    public Result putPackSend(ReportDto reportDto, MultipartFile multipartFile) throws ReportReestrAPIException {
	log.info("start put-pack-send service");
        if (reportDto==null||multipartFile==null||multipartFile.isEmpty()) {
            return new Result (1, "Ошибка при передаче параметров для сохранения, упаковки и отправки отчета");
        }
	if (reportDto.getId()!=null) {
		// The returned DTO is reassigned so its id is used for packaging below.
		reportDto = this.updateReportDtoStoreFile(reportDto, multipartFile);
	} else {
		ReportDto oldReportDto;
		try {
			//обновляем ранее созданный отчет, если найден
			oldReportDto = this.getReportDtoByFormCodeAndBicAndDateReportAndPluginId(reportDto.getFormCode(), reportDto.getBic(), reportDto.getDateReport(), reportDto.getPluginId());
			ReportDto newReportDto = getOldFieldsReportDto(oldReportDto, reportDto);
			newReportDto.setStatusReportEnum(StatusReport.FORMED);
			this.updateReportDtoStoreFile(newReportDto, multipartFile);
		} catch (ReportReestrAPINotFoundException e) {
			//создаем новый
			reportDto.setStatusReportEnum(StatusReport.FORMED);
			// Ensures dateCreate is set before computeRelativeReportDir formats it into the
			// directory name.
			ReportDto newReportDto = fillEmptyFields(reportDto);
			reportDto.setId(this.createReportDtoStoreFile(newReportDto, multipartFile));
		}
	}
	// Packages just this one report; the option values are passed unchanged to createTaLkFromDb.
	Long[] reportIds = new Long[]{reportDto.getId()};
	int packageOptionId = 2;
	boolean useSignOption = true;
	Long signOptionId = null;
	Integer[] signTypeRoles = null;
	Result resultPack = prepareTaLkService.createTaLkFromDb(reportIds, packageOptionId, useSignOption, signOptionId, signTypeRoles, false);		
	if (resultPack != null && resultPack.getResultCode()==0) {
		// On success the result data is expected to be the list of created package ids, which is
		// what sendTaLk takes.
		List<Integer> listTaIds = (List<Integer>) resultPack.getData();
		Integer[] taIds = listTaIds.toArray(new Integer[]{});
		// Subject is built from the DTO's okud and formCode, e.g. okud X and form F give "Отчет X
		// (F)".
		String subject = "Отчет " + reportDto.getOkud() + " (" + reportDto.getFormCode() + ")";
		String routeOut = null;
		Result resultSend = personalCabinetService.sendTaLk(taIds, subject, routeOut);
		log.info("finish put-pack-send service");
		return resultSend;
	} else {
		return resultPack;
	}
    }

    /**
     * Fills only missing timestamps with the current time and returns the same DTO; existing
     * values are kept.
     */
    private ReportDto fillEmptyFields(ReportDto reportDto) {
	if (reportDto.getDateCreate()==null) {
		reportDto.setDateCreate(LocalDateTime.now());
	}
	if (reportDto.getDateModif()==null) {
		reportDto.setDateModif(LocalDateTime.now());
	}
	return reportDto;
    }

    /**
     * Copies the stored id and dateCreate onto the incoming DTO, sets dateModif to now, and
     * returns that same incoming DTO.
     */
    private ReportDto getOldFieldsReportDto(ReportDto oldReportDto, ReportDto reportDto) {
	reportDto.setId(oldReportDto.getId());
	reportDto.setDateCreate(oldReportDto.getDateCreate());
	reportDto.setDateModif(LocalDateTime.now());
	return reportDto;
    }


}
