/*
 * Implements the report-registry API. It creates, updates, reads and deletes report rows together
 * with their attachments and output-type links, and keeps stored report files in a directory tree
 * under the configured storage root. Uploaded or referenced files are first copied into that tree.
 * For FORMED reports of the KO plugin, the stored file is then read to fill count, guid, form
 * date, regn and filn, and a zip with two or more XML files is unpacked into child reports linked
 * to the parent through reportId. Each create or update through the DTO and entity entry points
 * (createReport, updateReport, createReportDto, updateReportDto) ends with a save, user links,
 * access rows and a mass-mail notification; createReport, createReportDto and updateReportDto also
 * apply the default route first. Package state changes flow back into report status, and bulk
 * access and agreement lists are synchronised by comparing stored rows with the requested set.
 */
package ru.ixravik.uc.uccontainer.service.report;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.GetReportFileException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPINotAllowed;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPINotFoundException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.db.PluginEnum;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.report.RepAccess;
import ru.ixravik.uc.uccontainer.model.db.report.RepAgreement;
import ru.ixravik.uc.uccontainer.model.db.report.RepAgreementStateEnum;
import ru.ixravik.uc.uccontainer.model.db.report.RepAttach;
import ru.ixravik.uc.uccontainer.model.db.report.RepOutType;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatus;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.report.ReportSourceEnum;
import ru.ixravik.uc.uccontainer.model.db.report.TpkgOutType;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOption;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutOptsEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.RepAgreementDto;
import ru.ixravik.uc.uccontainer.model.dto.report.RepAttachDto;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportAccessDto;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportAgreementsDto;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportDto;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.model.dto.report.TpkgOutTypes;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepAccessRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepAgreementRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepAttachRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepOutTypeRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepStatusRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.report.TpkgOutTypeRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;
import ru.ixravik.uc.uccontainer.service.tpkg.SignOptionService;
import ru.ixravik.uc.uccontainer.service.tpkg.TpkgOutAccessService;
import ru.ixravik.uc.uccontainer.service.tpkg.TpkgOutService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.web.PluginClient;

/**
 * Lombok builds the constructor from every final field below, so Spring injects all collaborators
 * through it; the class keeps no per-call fields of its own.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ReportReestrAPIServiceImpl implements ReportReestrAPIService {


    /**
     * Supplies getReportAccessChangeDays, the look-back window that changeReportAccess uses when a
     * request gives no lower report date.
     */
    private final ConfigProperties configProperties;

    private final DeltaUsersRepository deltaUsersRepository;

    private final RepAccessRepository repAccessRepository;

    private final ReportReestrService reportReestrService;

    private final TpkgOutService tpkgOutService;

    private final ReportRepository reportRepository;

    private final RepAttachRepository repAttachRepository;

    private final RepOutTypeRepository repOutTypeRepository;

    private final RepStatusRepository repStatusRepository;

    private final TpkgOutTypeRepository tpkgOutTypeRepository;

    /**
     * Gives the storage root; every stored report file in this class is found by joining that root
     * with a relative fileDir and a fileName.
     */
    private final AppSettingsService appSettingsService;

    private final PluginsRegister pluginsRegister;

    private final PluginClient pluginClient;

    private final SignOptionService signOptionService;

    /**
     * Used only by needDeleteTpkgBeforeChangeReport, to list the packages built from a report.
     */
    private final TpkgOutRepo tpkgOutRepo;

    /**
     * Used only by isAllowAutoDeleteTpkg, to count the signature rows of a package.
     */
    private final TpkgOutSignRepo tpkgOutSignRepo;

    private final MassMailNotificationService massMailNotificationService;

    private final TpkgOutAccessService tpkgOutAccessService;

    private final RepAgreementRepository repAgreementRepository;

    /**
     * Validates first and only then builds anything, so an invalid request never touches the
     * database. Attachments and output types are copied into new child objects that point back at
     * newReport, so each child is tied to the new report before the save. The follow-up calls run
     * on the saved instance because it carries the generated id: user links, access rows with no
     * explicit user list, and the notification.
     */
    @Override
    public Long createReport(Report report_json) throws ReportReestrAPIException {
        validateReportJson(report_json);
        // A new entity is filled field by field, so an id or extra state on report_json does not
        // reach the saved row, and the save yields a new row rather than overwriting one.
        Report newReport = new Report();
        // A missing count is stored as 1; an explicit 0 is kept as 0.
        newReport.setCountReports(report_json.getCountReports() != null ? report_json.getCountReports() : 1);
        newReport.setReportId(report_json.getReportId());
        newReport.setDateReport(report_json.getDateReport());
        newReport.setDateCreate(report_json.getDateCreate());
        newReport.setDateModif(report_json.getDateModif());
        newReport.setDateForm(report_json.getDateForm());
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
        newReport.setGuid(report_json.getGuid());
        newReport.setRegn(report_json.getRegn());
        newReport.setFiln(report_json.getFiln());
        // The source is forced to API whatever the caller sent. The duplicate lookup in
        // seekReportBy4 and the get-by-four-fields queries match only API-sourced rows, so this is
        // what makes reports created here findable by them.
        newReport.setSourceForm(ReportSourceEnum.API);

        // Null and empty lists both leave the entity's collection as its constructor set it.
        if (report_json.getRepAttaches() != null && !report_json.getRepAttaches().isEmpty()) {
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

        if (report_json.getRepOutTypes() != null && !report_json.getRepOutTypes().isEmpty()) {
            List<RepOutType> repOutTypes = new ArrayList<>();
            for (RepOutType repOutType : report_json.getRepOutTypes()) {
                RepOutType newRepOutType = new RepOutType();
                newRepOutType.setReport(newReport);
                newRepOutType.setOutTypeId(repOutType.getOutTypeId());
                repOutTypes.add(newRepOutType);
            }
            newReport.setRepOutTypes(repOutTypes);
        }

        // computeRoute may fill a default pcRoute before the row is written; it returns the same
        // object, so it can wrap the save argument directly.
        Report report = reportRepository.save(computeRoute(newReport));
        reportReestrService.repUsrLinks(report);
        reportReestrService.putReportAccess(report, null);
        massMailNotificationService.notifyReport(report);
        return report.getId();
    }

    /**
     * Checks everything before anything is written and throws ReportReestrAPIException on the
     * first failure. The status code must exist in the status table, every listed output type and
     * attachment must pass its own check, and a given sign option must be accepted by
     * SignOptionService. A null sign option is allowed and skips that check.
     */
    private void validateReportJson(Report report_json) throws ReportReestrAPIException {
        if (!repStatusRepository.existsByCode(report_json.getStatusReport())) {
            throw new ReportReestrAPIException("Illegal report status code.");
        }
        // Null child lists are allowed and simply skip these loops.
        if (report_json.getRepOutTypes() != null) {
            for (RepOutType repOutType_json : report_json.getRepOutTypes()) {
                validateRepOutTypeJson(repOutType_json);
            }
        }

        if (report_json.getRepAttaches() != null) {
            for (RepAttach repAttach_json : report_json.getRepAttaches()) {
                validateRepAttach(repAttach_json);
            }
        }
        if (report_json.getSignOptionId() != null) {
            if (!signOptionService.isCorrectSignOption(report_json.getSignOptionId())) {
                throw new ReportReestrAPIException("Illegal sign option by id");
            }
        }

    }

    /**
     * Rejects a null entry, a null outTypeId, or an id with no row in the package output-type
     * table. The id is narrowed with intValue to match that repository's key type.
     */
    private void validateRepOutTypeJson(RepOutType repOutType_json) throws ReportReestrAPIException {
        if (repOutType_json == null
                || repOutType_json.getOutTypeId() == null
                || !tpkgOutTypeRepository.existsById(repOutType_json.getOutTypeId().intValue())) {
            throw new ReportReestrAPIException("Illegal report out type id.");
        }
    }

    /**
     * Only fileType is checked: it must be present and at most five characters, so "xlsx" passes
     * and "docxml" (six) fails. The same message is used for a missing value and for a long one.
     */
    private void validateRepAttach(RepAttach repAttach_json) throws ReportReestrAPIException {
        if (repAttach_json == null
                || repAttach_json.getFileType() == null
                || repAttach_json.getFileType().length() > 5) {
            throw new ReportReestrAPIException("Report Attachment: length field file_type is too mach.");
        }
    }

    /**
     * Overwrites every scalar field of the stored report with the request's values, nulls
     * included. Child collections are rewritten by id: an entry without id is created, an entry
     * whose id belongs to this report is updated, and an entry whose id is not found for this
     * report is skipped without error. Stored children that no request entry matched are deleted.
     * An unknown report id throws after validation has already passed.
     */
    @Override
    public Report updateReport(Report report_json) throws ReportReestrAPIException {
        validateReportJson(report_json);
        Optional<Report> optionalReport = reportRepository.findById(report_json.getId());
        if (optionalReport.isPresent()) {
            Report report = optionalReport.get();
            // Same default as on create: a missing count becomes 1, not the stored value.
            report.setCountReports(report_json.getCountReports() != null ? report_json.getCountReports() : 1);
            report.setReportId(report_json.getReportId());
            report.setDateReport(report_json.getDateReport());
            report.setDateCreate(report_json.getDateCreate());
            report.setDateModif(report_json.getDateModif());
            report.setDateForm(report_json.getDateForm());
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
            report.setGuid(report_json.getGuid());
            report.setRegn(report_json.getRegn());
            report.setFiln(report_json.getFiln());
            // The source is reset to API on every update as well, so a report first created
            // elsewhere becomes API-sourced here.
            report.setSourceForm(ReportSourceEnum.API);

            List<RepAttach> repAttaches = report.getRepAttaches();
            List<RepAttach> repAttaches_json = report_json.getRepAttaches();
            List<RepAttach> repAttaches_result = new ArrayList<>();
            // subList over the whole range is a view backed by the entity's own list, not a copy.
            // Each remove below therefore also takes the item out of report.getRepAttaches(), and
            // whatever is still in the view afterwards is what gets deleted.
            List<RepAttach> repAttaches_toDelete = repAttaches.subList(0, repAttaches.size());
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
                    } else {
                        // The lookup is scoped to this report, so an id belonging to another
                        // report yields null and that entry is ignored rather than moved here.
                        RepAttach repAttach = repAttachRepository.findByIdAndReport(repAttach_json.getId(), report);
                        if (repAttach != null) {
                            repAttaches_toDelete.remove(repAttach);
                            repAttach.setFileType(repAttach_json.getFileType());
                            repAttach.setFileName(repAttach_json.getFileName());
                            repAttach.setNpp(repAttach_json.getNpp());
                            repAttach.setPrim(repAttach_json.getPrim());
                            repAttach.setFileLength(repAttach_json.getFileLength());
                            repAttaches_result.add(repAttach);
                        }
                    }
                }
            }
            report.setRepAttaches(repAttaches_result);
            // Deletion runs after the new list is attached to the report, so rows that were
            // matched stay and only unmatched ones go.
            repAttachRepository.deleteAll(repAttaches_toDelete);

            List<RepOutType> repOutTypes = report.getRepOutTypes();
            List<RepOutType> repOutTypes_json = report_json.getRepOutTypes();
            List<RepOutType> repOutTypes_result = new ArrayList<>();
            // Same view-based bookkeeping as for attachments: matched output types are removed
            // from the view, and the rest are deleted after the loop.
            List<RepOutType> repOutTypes_toDelete = repOutTypes.subList(0, repOutTypes.size());
            if (repOutTypes_json != null) {
                for (RepOutType repOutType_json : repOutTypes_json) {
                    if (repOutType_json.getId() == null) {
                        RepOutType repOutType_new = new RepOutType();
                        repOutType_new.setReport(report);
                        repOutType_new.setOutTypeId(repOutType_json.getOutTypeId());
                        repOutTypes_result.add(repOutType_new);
                    } else {
                        RepOutType repOutType = repOutTypeRepository.findByIdAndReport(repOutType_json.getId(), report);
                        if (repOutType != null) {
                            repOutTypes_toDelete.remove(repOutType);
                            repOutType.setOutTypeId(repOutType_json.getOutTypeId());
                            repOutTypes_result.add(repOutType);
                        }
                    }
                }
            }
            report.setRepOutTypes(repOutTypes_result);
            repOutTypeRepository.deleteAll(repOutTypes_toDelete);

            // The managed instance returned by save is used for links, access and notification.
            // computeRoute is not applied on this path, so an empty pcRoute stays empty.
            report = reportRepository.save(report);
            reportReestrService.repUsrLinks(report);
            reportReestrService.putReportAccess(report, null);
            massMailNotificationService.notifyReport(report);
            return report;
        } else {
            throw new ReportReestrAPIException("Report id=" + report_json.getId() + " not found.");
        }
    }

    /**
     * Chooses one file source, in priority order: an explicit filePath; otherwise fileDir plus
     * fileName, when they form an existing absolute path; otherwise, for a FORMED report, a file
     * fetched from the plugin. If none applies, the DTO's file fields are kept as given. After
     * that, a DTO with an id goes to the update flow. A DTO without id is checked for duplicates,
     * enriched from the stored OES file, inserted, and split into child reports when its zip holds
     * several OES files.
     */
    @Override
    public Long createReportDtoStoreFile(ReportDto reportDto, String filePath) throws ReportReestrAPIException {
        // A null DTO is reported here as a checked API error, while the update entry point throws
        // IllegalArgumentException for the same case.
        if (reportDto == null) {
            throw new ReportReestrAPIException("Не передан объект отчета");
        }
        // An empty string counts as no path, so the next source is tried.
        if (filePath != null && !filePath.isEmpty()) {
            storeFiles(reportDto, Path.of(filePath));
        } else if (isReportFileAbsolutePathExist(reportDto)) {
            storeFilesAbsolutePath(reportDto);
        } else if (reportDto.getStatusReportEnum() != null && reportDto.getStatusReportEnum().equals(StatusReport.FORMED)) {
            Path file = getReportFileFromPlugin(reportDto);
            storeFiles(reportDto, file);
        }
        // An id means the report already exists, so the update flow, with its own status checks,
        // decides the outcome.
        if (reportDto.getId() != null) {
            reportDto = updateReportDtoStoreFile(reportDto, filePath);
        } else {
            // The duplicate check covers only top-level API reports with the same form code, BIC,
            // report date and plugin, and a status of FORMED, CONTROLLED, CREATED, EDITED or
            // PACKED. A match in any other status, or among child reports, does not block
            // creation.
            if (seekReportBy4(reportDto.getFormCode(), reportDto.getBic(), reportDto.getDateReport(), reportDto.getPluginId()).isPresent()) {
                throw new ReportReestrAPIException("Такой отчет уже присутствует в реестре отчетов Дельта (и не направлен в БР), дублирование не предусмотрено. " +
                        "Для добавление такого отчета предварительно удалите его из реестра отчетов.");
            }
            // Enrichment must follow storeFiles because it reads the file from the storage root
            // joined with the relative fileDir that storeFiles wrote into the DTO.
            reportDto = readFieldsFromOesFile(reportDto);
            reportDto.setId(createReportDto(reportDto));
            // Children can only be created once the parent has an id, since each child's reportId
            // is set to it.
            reportDto = extractOessFromZipAddToReestr(reportDto);
        }
        return reportDto.getId();
    }

    /**
     * Writes the upload into a temporary directory and runs the path-based flow on it. In a
     * finally block it then removes the whole parent directory of the saved file, so the temporary
     * copy is gone whether creation succeeded or threw. Only a failure to save the upload is
     * wrapped here; other exceptions propagate unchanged after cleanup.
     */
    @Override
    public Long createReportDtoStoreFile(ReportDto reportDto, MultipartFile multipartFile) throws ReportReestrAPIException {
        try {
            // toAbsolutePath makes the later Path.of(filePath) independent of the process's
            // working directory.
            Path filePath = MyFileUtils.saveMultipartFileToTmpDir(multipartFile).toAbsolutePath();
            String filePathString = filePath.toString();
            log.debug("uploaded report file: {}: {}", filePath, filePath.toFile().length());
            Long id;
            try {
                id = createReportDtoStoreFile(reportDto, filePathString);
            } finally {
                Path tmpDir = filePath.getParent();
                MyFileUtils.deleteDirWithFilesSupressErrors(tmpDir.toFile());
            }
            return id;
        } catch (SaveMultipartFilesToTmpDirException e) {
            log.error("Error save multipartFile", e);
            throw new ReportReestrAPIException(e);
        }
    }

    /**
     * Works like createReport but takes the DTO form. Each output-type enum becomes a RepOutType
     * through its id, and the access step receives the DTO's usersAccess list instead of null. No
     * reportId is set, so rows made here start as top-level reports; extractOessFromZipAddToReestr
     * links children afterwards.
     */
    @Override
    public Long createReportDto(ReportDto report_json) throws ReportReestrAPIException {
        validateReportDtoJson(report_json);
        Report newReport = new Report();
        newReport.setCountReports(report_json.getCountReports() == null ? 1 : report_json.getCountReports());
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
        // getStatusReportEnum cannot be null here, because validateReportDtoJson rejects a null
        // status first.
        newReport.setStatusReport(report_json.getStatusReportEnum().getCode());
        newReport.setRepName(report_json.getRepName());
        newReport.setPcRoute(report_json.getPcRoute());
        newReport.setSignOptionId(report_json.getSignOptionId());
        if (report_json.getRepAttaches() != null && !report_json.getRepAttaches().isEmpty()) {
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
        if (report_json.getOutTypesEnum() != null && !report_json.getOutTypesEnum().isEmpty()) {
            List<RepOutType> repOutTypes = new ArrayList<>();
            for (TpkgOutTypes tpkgOutTypes : report_json.getOutTypesEnum()) {
                RepOutType newRepOutType = new RepOutType();
                newRepOutType.setReport(newReport);
                newRepOutType.setOutTypeId(tpkgOutTypes.getId());
                repOutTypes.add(newRepOutType);
            }
            newReport.setRepOutTypes(repOutTypes);
        }
        newReport.setSourceForm(ReportSourceEnum.API);
        newReport.setGuid(report_json.getGuid());
        newReport.setRegn(report_json.getRegn());
        newReport.setFiln(report_json.getFiln());
        newReport.setDateForm(report_json.getDateForm());

        Report report = reportRepository.save(computeRoute(newReport));
        reportReestrService.repUsrLinks(report);
        reportReestrService.putReportAccess(report, report_json.getUsersAccess());
        massMailNotificationService.notifyReport(report);

        return report.getId();
    }

    /**
     * Re-checks that fileDir and fileName still name an existing absolute file before delegating.
     * After storeFiles returns, the DTO's fileDir points into storage instead.
     */
    private Path storeFilesAbsolutePath(ReportDto reportDto) throws ReportReestrAPIException {
        Path pathFile = Path.of(reportDto.getFileDir(), reportDto.getFileName());
        if (isReportFileAbsolutePathExist(reportDto)) {
            return storeFiles(reportDto, pathFile);
        } else {
            throw new ReportReestrAPIException("Для сохранения в хранилище отчетов не найден указанный файл отчета " + pathFile);
        }
    }

    /**
     * Copies a source file into reports/<pluginId>/<formCode>/<dateReport>_<dateCreate> under the
     * storage root. It then rewrites the DTO's fileName and fileDir to the stored name and
     * relative directory, and returns the path relative to the root. A missing source fails before
     * any directory is created; an I/O error is logged and wrapped. The stored name is the
     * source's own file name, not the DTO's fileName.
     */
    private Path storeFiles(ReportDto reportDto, Path filePath) throws ReportReestrAPIException {
        log.info("Сохранение файла отчета: {}", filePath);
        if (!filePath.toFile().exists()) {
            throw new ReportReestrAPIException("Для сохранения в хранилище отчетов не найден указанный файл отчета:" + filePath);
        }
        Path relativeReportDir = computeRelativeReportDir(reportDto);
        Path reportDir = Path.of(
                appSettingsService.getStoragePath().toString(),
                relativeReportDir.toString());

        String fileName = filePath.getFileName().toString();
        Path reportFilePath = Path.of(reportDir.toString(), fileName);
        try {
            // Creating the directory tree first lets the copy succeed for a report that has never
            // been stored; directories that already exist are left as they are.
            Files.createDirectories(reportDir);

            // The helper runs on the target path before the copy; REPLACE_EXISTING on the copy
            // also covers any file still at that path.
            ReportReestrUtils.deleteStoredReportFile(reportFilePath);

            Files.copy(
                    filePath,
                    reportFilePath,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (IOException e) {
            log.error("ошибка сохранения файла отчета " + e.getMessage(), e);
            throw new ReportReestrAPIException("Ошибка сохранения файла отчета: " + e.getMessage());
        }

        log.info("Место хранения файла отчета: {}", reportFilePath);
        // From here on, code that needs the stored file joins the storage root with these relative
        // values, as readFieldsFromOesFile and extractOessFromZipAddToReestr do.
        reportDto.setFileName(fileName);
        reportDto.setFileDir(relativeReportDir.toString());
        return Path.of(relativeReportDir.toString(), fileName);
    }

    /**
     * Returns true only when fileDir is relative and the storage root plus fileDir is a directory
     * holding fileName as a regular file. Null fields or an absolute fileDir give false.
     */
    private boolean isFileInStore(ReportDto reportDto) {
        if (reportDto == null
                || reportDto.getFileDir() == null
                || reportDto.getFileName() == null) {
            return false;
        }
        // An absolute fileDir points at a file outside storage, so it never counts as stored.
        if (isReportFileAbsolutePath(reportDto)) {
            return false;
        }

        File storedReportDir = new File(appSettingsService.getStoragePath().toString(),
                reportDto.getFileDir());

        if (storedReportDir.exists() && storedReportDir.isDirectory()) {
            Path storedReportPath = Path.of(appSettingsService.getStoragePath().toString(),
                    reportDto.getFileDir(),
                    reportDto.getFileName());
            return storedReportPath.toFile().exists() && storedReportPath.toFile().isFile();
        }
        return false;
    }

    /**
     * Whether the path is absolute depends on fileDir. A relative fileDir, such as the one
     * storeFiles writes, always yields false, so an already stored report does not take the
     * absolute-path branch of the store flows.
     */
    private boolean isReportFileAbsolutePathExist(ReportDto reportDto) {
        if (reportDto == null
                || reportDto.getFileDir() == null
                || reportDto.getFileName() == null) {
            return false;
        }
        File reportFile = new File(reportDto.getFileDir(),
                reportDto.getFileName());

        return reportFile.isAbsolute() && reportFile.exists() && reportFile.isFile();
    }

    /**
     * Same test without checking that the file exists; isFileInStore uses it to tell external
     * absolute paths from storage-relative ones.
     */
    private boolean isReportFileAbsolutePath(ReportDto reportDto) {
        if (reportDto == null
                || reportDto.getFileDir() == null
                || reportDto.getFileName() == null) {
            return false;
        }
        File reportFile = new File(reportDto.getFileDir(),
                reportDto.getFileName());
        return reportFile.isAbsolute();
    }

    /**
     * Builds the relative storage directory from plugin id, form code, report date and creation
     * timestamp. For example, plugin P and form F give
     * reports/P/F/<yyyy-MM-dd>_<yyyy-MM-dd_HH-mm-ss>. Both dates must be set, and dateCreate must
     * carry a time of day for the HH-mm-ss part, or formatting throws. Two reports that differ
     * only in creation time land in separate directories.
     */
    private Path computeRelativeReportDir(ReportDto report_json) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String date_report = df.format(report_json.getDateReport());
        String date_create = dtf.format(report_json.getDateCreate());

        return Path.of("reports", report_json.getPluginId(), report_json.getFormCode(),
                date_report + "_" + date_create);
    }

    /**
     * Throws on the first failed rule and returns true otherwise, so the boolean never carries a
     * false result. The status must be non-null and known, each output type must exist, each
     * attachment must pass validateRepAttachDto, and a given sign option must be accepted.
     */
    private boolean validateReportDtoJson(ReportDto report_json) throws ReportReestrAPIException {
        boolean valid = false;

        if (report_json.getStatusReportEnum() == null
                || !repStatusRepository.existsByCode(report_json.getStatusReportEnum().getCode())) {
            throw new ReportReestrAPIException("Illegal report status code.");

        }

        if (report_json.getOutTypesEnum() != null) {
            for (TpkgOutTypes repOutType_json : report_json.getOutTypesEnum()) {
                validateTpkgOutTypesJson(repOutType_json);
            }
        }
        valid = true;

        if (report_json.getRepAttaches() != null) {
            for (RepAttachDto repAttach_json : report_json.getRepAttaches()) {
                validateRepAttachDto(repAttach_json);
            }
        }
        if (report_json.getSignOptionId() != null) {
            if (!signOptionService.isCorrectSignOption(report_json.getSignOptionId())) {
                throw new ReportReestrAPIException("Illegal sign option by id");
            }
        }
        return valid;
    }

    /**
     * A null entry fails; for a non-null entry, the id is passed straight to the existence lookup.
     */
    private void validateTpkgOutTypesJson(TpkgOutTypes repOutType_json) throws ReportReestrAPIException {
        if (repOutType_json == null || !tpkgOutTypeRepository.existsById(repOutType_json.getId().intValue())) {
            throw new ReportReestrAPIException("Illegal report out type.");
        }
    }

    /**
     * Applies the same five-character limit on fileType as validateRepAttach, here to DTO
     * attachments.
     */
    private void validateRepAttachDto(RepAttachDto repAttach_json) throws ReportReestrAPIException {
        if (repAttach_json.getFileType() == null || repAttach_json.getFileType().length() > 5) {
            throw new ReportReestrAPIException("Report Attachment: length field file_type is too mach.");
        }
    }

    /**
     * Without an id it falls back to creation. With an id the order of steps matters: the stored
     * and requested statuses are checked, a packed report's single deletable package is removed,
     * children of a formed report are deleted, the new file is stored, OES fields are reread, the
     * row is updated, and finally a multi-OES zip is split into fresh children. Deleting the old
     * children before extraction keeps a re-uploaded zip from leaving two child sets under one
     * parent.
     */
    @Override
    public ReportDto updateReportDtoStoreFile(ReportDto reportDto, String filePath) throws ReportReestrAPIException {
        if (reportDto == null) {
            throw new IllegalArgumentException("Не передан объект отчета для редактирования");
        }
        if (reportDto.getId() == null) {
            log.warn("no id reportDto, create new report in reestr: {}", reportDto);
            reportDto.setId(createReportDtoStoreFile(reportDto, filePath));
            return reportDto;
        }

        // A status that forbids editing gives IllegalStateException, not the API exception. The
        // check itself throws IllegalArgumentException for a missing report or an unacceptable
        // requested status.
        if (!isAllowedReportStatusToUpdateReportViaAPI(reportDto)) {
            throw new IllegalStateException("Статус отчета в реестре отчетов не позволяет его редактировать");
        }
        Optional<Report> optionalReport = reportRepository.findById(reportDto.getId());
        if (optionalReport.isEmpty()) {
            throw new ReportReestrAPIException("Отчет id=" + reportDto.getId() + " не найден в реестре.");
        }

        // needDeleteTpkgBeforeChangeReport may itself throw or reset the stored status. It returns
        // true only for a packed report with exactly one package that may be deleted
        // automatically.
        if (needDeleteTpkgBeforeChangeReport(optionalReport.get())) {
            tpkgOutService.deleteTpkgOutByReport(optionalReport.get().getId());
        }

        deleteNestedReportsIfNeeded(optionalReport.get());

        Path storedFile = null;
        if (filePath != null && !filePath.isEmpty()) {
            storedFile = storeFiles(reportDto, Path.of(filePath));
        } else if (isReportFileAbsolutePathExist(reportDto)) {
            storedFile = storeFilesAbsolutePath(reportDto);
        } else if (reportDto.getStatusReportEnum() != null && reportDto.getStatusReportEnum().equals(StatusReport.FORMED)) {
            Path file = getReportFileFromPlugin(reportDto);
            storedFile = storeFiles(reportDto, file);
        }

        reportDto = readFieldsFromOesFile(reportDto);
        // Passing null OesInfo makes updateReportDto take guid, form date, regn and filn from the
        // DTO. For KO formed reports, readFieldsFromOesFile has just filled those values.
        reportDto = updateReportDto(reportDto, null);
        reportDto = extractOessFromZipAddToReestr(reportDto);
        return reportDto;
    }

    /**
     * Acts only when the stored report, not the request, is FORMED. The service's checked
     * exception is rewrapped as the API exception.
     */
    private void deleteNestedReportsIfNeeded(Report report) throws ReportReestrAPIException {
        if (report.getStatusReport()
                .equals(RepStatusEnum.FORMED.getCode())) {
            // удаляем вложенные
            try {
                reportReestrService.deleteNestedReports(null, report);
            } catch (ReportReestrException e) {
                throw new ReportReestrAPIException(e);
            }
        }
    }

    /**
     * Combines reading OES fields with a DTO-based update, passing no OesInfo so that the values
     * already placed in the DTO are the ones written.
     */
    private ReportDto saveFieldsFromOesFile(ReportDto reportDto) throws ReportReestrAPIException {
        return updateReportDto(readFieldsFromOesFile(reportDto), null);
    }

    /**
     * Works only for a FORMED report of the KO plugin; any other DTO is returned as the same
     * object, untouched. For those reports it counts XML documents in the stored file into
     * countReports and copies guid, creation timestamp, regn and filn from the OES header into a
     * copy of the DTO. For example, three counted documents give countReports 3 and a null guid,
     * while one document keeps its guid. Parse, organisation-code and read errors become
     * ReportReestrAPIException.
     */
    private ReportDto readFieldsFromOesFile(ReportDto reportDto) throws ReportReestrAPIException {
        ReportDto resultReportDto = new ReportDto(reportDto);
        // The constant is on the left, so a null pluginId just fails the test.
        if (PluginEnum.KO.getPluginId()
                .equals(reportDto.getPluginId())
                && StatusReport.FORMED.equals(reportDto.getStatusReportEnum())) {
            // Assumes fileDir is relative to storage, as storeFiles leaves it.
            Path storedFile = Path.of(appSettingsService.getStoragePath().toString(),
                    reportDto.getFileDir(),
                    reportDto.getFileName());

            try {
                int countOes = ReportUtils.countNumberOfXml(storedFile);
                resultReportDto.setCountReports(countOes);
                OesInfo oesInfo = ReportUtils.readOesInfo(storedFile);
                if (countOes > 1 && oesInfo != null) {
                    oesInfo.setOesGuid(null); // для множественных отчетов в файле не заполняем guid
                }
                // When no OES header is read, only countReports changes and the other fields keep
                // their incoming values.
                if (oesInfo != null) {
                    resultReportDto.setGuid(oesInfo.getOesGuid());
                    try {
                        resultReportDto.setDateForm(oesInfo.getDateTimeCreate());
                        resultReportDto.setRegn(ReportUtils.getRegnFromKodOrg(oesInfo.getKodOrg()));
                        resultReportDto.setFiln(ReportUtils.getFilnFromKodOrg(oesInfo.getKodOrg()));
                    } catch (DateTimeParseException | OesFileException e) {
                        log.error("Error add OES info.", e);
                        throw new ReportReestrAPIException(e);
                    }
                }
                return resultReportDto;
            } catch (CantReadOesFileException e) {
                log.error("Erorr read OES file", e);
                throw new ReportReestrAPIException("Ошибка чтения файла ОЭС", e);
            }
        }
        return reportDto;
    }

    /**
     * Applies only to FORMED KO reports whose stored file name ends in .zip, in any case, and only
     * when the archive holds two or more XML files; otherwise the DTO comes back unchanged. Each
     * extracted .xml whose name does not start with service becomes a child created through
     * createReportDto and then pointed at the parent via reportId. The parent's countReports is
     * overwritten with the number of children made. The parent must already exist, hence the
     * lookup first.
     */
    private ReportDto extractOessFromZipAddToReestr(ReportDto reportDto) throws ReportReestrAPIException {
        if (!StatusReport.FORMED.equals(reportDto.getStatusReportEnum())
                || !PluginEnum.KO.getPluginId().equals(reportDto.getPluginId())
                || !reportDto.getFileName().toLowerCase().endsWith(".zip")) {
            return reportDto;
        }

        Optional<Report> parentReportOptional = reportRepository.findById(reportDto.getId());
        if (parentReportOptional.isEmpty()) {
            throw new ReportReestrAPIException("Заданный отчет отсутствует в реестре");
        }
        Path zipFile = Path.of(appSettingsService.getStoragePath().toString(),
                reportDto.getFileDir(),
                reportDto.getFileName());
        try {
            int numberOfOess = ReportUtils.countNumberOfXml(zipFile);
            log.debug("in zip numberOfOess:{}", numberOfOess);
            // A zip with zero or one XML file stays a single report and is not split.
            if (numberOfOess < 2) {
                return reportDto;
            }
            List<Path> oess = MyFileUtils.unZipByOs(zipFile);
            int countReports = 0;
            for (Path filePath : oess) {
                // Both tests lowercase the name, so SERVICE.XML is skipped and A.XML becomes a
                // child.
                if (filePath.getFileName().toString().toLowerCase().endsWith(".xml")
                        && !filePath.getFileName().toString().toLowerCase().startsWith("service")) {
                    // The child starts as a copy of the parent DTO, keeping fileDir, dates,
                    // plugin, form and status; only the file name changes. readFieldsFromOesFile
                    // therefore looks for that name inside the parent's stored directory.
                    ReportDto childReportDto = new ReportDto(reportDto);
                    childReportDto.setFileName(filePath.getFileName().toString());
                    // createReportDto sets no reportId, so the link to the parent is saved in a
                    // second step just below.
                    childReportDto.setId(createReportDto(readFieldsFromOesFile(childReportDto)));

                    Optional<Report> childReportOptional = reportRepository.findById(childReportDto.getId());

                    if (!childReportOptional.isPresent()) {
                        throw new ReportReestrAPIException("Дочерний отчет не был сохранен в реестре");
                    }
                    Report childReport = childReportOptional.get();
                    childReport.setReportId(reportDto.getId());
                    reportRepository.save(childReport);
                    countReports++;
                }
            }
            Report parentReport = parentReportOptional.get();
            // For example, an archive with three OES files and one file whose name starts with
            // service yields three children and a parent count of 3. That count replaces whatever
            // readFieldsFromOesFile stored earlier.
            parentReport.setCountReports(countReports);
            reportRepository.save(parentReport);
            return reportDto;
        } catch (UnzipException | CantReadOesFileException e) {
            throw new ReportReestrAPIException(e);
        }
    }

    /**
     * Same temporary-file handling as the multipart create: the upload's directory is removed in
     * finally whatever the outcome, and only a failure to save the upload is wrapped here.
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
     * Decides from two statuses, the stored one and the requested one. A stored code above 10
     * returns false, which the caller turns into a refusal, so stored code 11 is refused whatever
     * is requested, while 10 goes on to the next check. A missing report or a null stored status
     * throws, and so does a requested status that is null or has a code above PACKED's.
     */
    private boolean isAllowedReportStatusToUpdateReportViaAPI(ReportDto reportDto) {
        if (reportDto == null || reportDto.getId() == null) {
            throw new IllegalArgumentException("Не задан отчет для редактирования");
        }
        Optional<Report> optionalReport = reportRepository.findById(reportDto.getId());
        if (optionalReport.isEmpty()) {
            throw new IllegalArgumentException("Отчет с таким идентификатором не найден в реестре");
        }
        Report report = optionalReport.get();
        if (report.getStatusReport() == null) {
            log.error("Ошибка статуса отчета в реестре отчетной информации = null!");
            throw new IllegalStateException("Ошибка статуса в реестре отчетной информации = null!");
        }

        if (report.getStatusReport() > 10) {
            return false;
        }
        // A requested status with exactly PACKED's code still passes; only higher codes are
        // rejected.
        if (reportDto.getStatusReportEnum() == null
                || reportDto.getStatusReportEnum().getCode() > RepStatusEnum.PACKED.getCode()) {
            log.error("Задан недопустимый статус отчета для задания через API:{}", reportDto.getStatusReportEnum());
            throw new IllegalArgumentException("Задан недопустимый статус отчета для задания через API. "
                    + reportDto.getStatusReportEnum());
        }
        if (reportDto.getStatusReportEnum() == null
                || reportDto.getStatusReportEnum().getCode() > RepStatusEnum.PACKED.getCode()) {
            log.error("Задан недопустимый статус отчета для задания через API:{}", reportDto.getStatusReportEnum());
            throw new IllegalArgumentException("Задан недопустимый статус отчета для задания через API. "
                    + reportDto.getStatusReportEnum());
        }
        return true;
    }

    /**
     * Only a stored PACKED status leads anywhere; every other status returns false. With no
     * packages found, the report is saved back as FORMED and the call throws, asking the caller to
     * resend. With exactly one package that isAllowAutoDeleteTpkg accepts, it returns true. Any
     * other count, or a single package that fails the test, throws with the package guids, each
     * followed by a comma, so guids a and b give "a,b,".
     */
    private boolean needDeleteTpkgBeforeChangeReport(Report report) {
        if (report.getStatusReport() != null
                && report.getStatusReport().equals(RepStatusEnum.PACKED.getCode())) {

            log.warn("State of report {} is packed. Try change packed report, need delete tpkg_out before.", report.getId());
            List<TpkgOut> tpkgOutList = tpkgOutRepo.findByReportId(report.getId());

            // An empty list means the stored PACKED status has no package behind it.
            if (tpkgOutList.size() == 0) {
                log.warn("state Packed of report is not valid, found 0 tpkgs, set state formed");
                report.setStatusReport(RepStatusEnum.FORMED.getCode());
                reportRepository.save(report);
                throw new IllegalStateException("Отчет в статусе Упакован, однако не найдена упаковка отчета, " +
                        "статус в реестре отчетов был изменен на Сформирован, повторите отправку отчета");
            } else if (tpkgOutList.size() == 1
                    && isAllowAutoDeleteTpkg(tpkgOutList.get(0))) {
                log.info("is allow to delete tpkg {}.", tpkgOutList.get(0).getGuidTpkg());
                return true;
            } else {
                String guids = tpkgOutList.stream()
                        .map(tpkgOut -> tpkgOut.getGuidTpkg() + ",")
                        .collect(Collectors.joining());

                throw new IllegalStateException("Отчет в статусе Упакован, требуется либо удалить упаковку " + guids
                        + " либо отправить ее в ЛК.");
            }
        }
        return false;
    }

    /**
     * A package may be removed automatically only if uiShell is 0; its state is FORMED, NEED_SIGN
     * or NEED_ENCRYPT; its type is not INTO_ONE_FILE; a sign option is set; and no signature row
     * for it has isSigned equal to 2. The checks short-circuit left to right, so a null uiShell
     * stops evaluation before the state is read.
     */
    private boolean isAllowAutoDeleteTpkg(TpkgOut tpkgOut) {
        return tpkgOut.getUiShell() != null
                && tpkgOut.getUiShell().equals(0)
                && (tpkgOut.getStateId().equals(TpkgOutStateEnum.FORMED.getId())
                || tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_SIGN.getId())
                || tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_ENCRYPT.getId()))
                && !tpkgOut.getTypeId().equals(TpkgOutOptsEnum.INTO_ONE_FILE.getId())
                && tpkgOut.getSignOptionId() != null
                && tpkgOutSignRepo.countTpkgOutSignsByTpkgOutIdAndIsSigned(tpkgOut.getId(), 2) == 0;
    }


    /**
     * Writes a validated DTO onto the stored report and returns the saved state as a new DTO.
     * Attachments follow the id-based rules of updateReport, but here the delete list is an
     * independent copy. Output types are matched by outTypeId instead of row id: a requested type
     * already present is kept, a new one is appended to the entity's own list, and stored types
     * not requested are removed from that list and deleted after the save. OesInfo, when given,
     * overrides guid, form date, regn and filn.
     */
    @Override
    public ReportDto updateReportDto(ReportDto reportDto, OesInfo oesInfo) throws ReportReestrAPIException {
        validateReportDtoJson(reportDto);
        Optional<Report> optionalReport = reportRepository.findById(reportDto.getId());
        if (optionalReport.isPresent()) {
            Report report = optionalReport.get();
            // The count falls back to the stored count and then to 1. For example, null in the DTO
            // with 4 stored keeps 4, and null in both gives 1.
            report.setCountReports(reportDto.getCountReports() != null ? reportDto.getCountReports() : report.getCountReports() != null ? report.getCountReports() : 1);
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

            List<RepAttach> repAttaches = report.getRepAttaches();
            List<RepAttachDto> repAttaches_json = reportDto.getRepAttaches();
            List<RepAttach> repAttaches_result = new ArrayList<>();
            // A real copy, so removals here leave report.getRepAttaches() untouched, unlike the
            // subList view in updateReport.
            List<RepAttach> repAttaches_toDelete = new ArrayList<>(repAttaches);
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
                    } else {
                        RepAttach repAttach = repAttachRepository.findByIdAndReport(repAttach_json.getId(), report);
                        if (repAttach != null) {
                            repAttaches_toDelete.remove(repAttach);
                            repAttach.setFileType(repAttach_json.getFileType());
                            repAttach.setFileName(repAttach_json.getFileName());
                            repAttach.setNpp(repAttach_json.getNpp());
                            repAttach.setPrim(repAttach_json.getPrim());
                            repAttach.setFileLength(repAttach_json.getFileLength());
                            repAttaches_result.add(repAttach);
                        }
                    }
                }
            }
            report.setRepAttaches(repAttaches_result);
            repAttachRepository.deleteAll(repAttaches_toDelete);

            List<RepOutType> repOutTypes = report.getRepOutTypes();
            List<TpkgOutTypes> outTypesEnum_json = reportDto.getOutTypesEnum();
            List<RepOutType> repOutTypes_result = new ArrayList<>();
            // Also a copy; the entity's list repOutTypes is edited directly below.
            List<RepOutType> repOutTypes_toDelete = new ArrayList<>(repOutTypes);

            if (outTypesEnum_json != null) {
                for (TpkgOutTypes repOutType_json : outTypesEnum_json) {
                    RepOutType repOutType = null;
                    // If several stored rows share one outTypeId, the last one in the list is
                    // kept, and the others stay in the delete list.
                    for (RepOutType repOutType1 : repOutTypes) {
                        if (repOutType1.getOutTypeId().equals(repOutType_json.getId())) {
                            repOutType = repOutType1;
                        }
                    }
                    if (repOutType != null) {
                        repOutTypes_toDelete.remove(repOutType);
                        repOutTypes_result.add(repOutType);
                    } else {
                        RepOutType repOutType_new = new RepOutType();
                        repOutType_new.setReport(report);
                        repOutType_new.setOutTypeId(repOutType_json.getId());
                        repOutTypes_result.add(repOutType_new);
                        // Unlike attachments, output types are edited in place in the entity's
                        // collection; repOutTypes_result is built but not assigned back.
                        repOutTypes.add(repOutType_new);
                    }
                }
            }
            // Removing before the save makes the entity's collection equal to the requested set
            // when it is written.
            repOutTypes.removeAll(repOutTypes_toDelete);

            // The calls within this class pass null, so they reach the branch that copies these
            // fields from the DTO.
            if (oesInfo != null) {
                report.setGuid(oesInfo.getOesGuid());
                try {
                    report.setDateForm(oesInfo.getDateTimeCreate());
                    report.setRegn(ReportUtils.getRegnFromKodOrg(oesInfo.getKodOrg()));
                    report.setFiln(ReportUtils.getFilnFromKodOrg(oesInfo.getKodOrg()));
                } catch (DateTimeParseException | OesFileException e) {
                    log.error("Error add OES info.", e);
                    throw new ReportReestrAPIException(e);
                }
            } else {
                report.setGuid(reportDto.getGuid());
                report.setDateForm(reportDto.getDateForm());
                report.setRegn(reportDto.getRegn());
                report.setFiln(reportDto.getFiln());
            }
            report.setSourceForm(ReportSourceEnum.API);

            report = reportRepository.save(computeRoute(report));
            reportReestrService.repUsrLinks(report);
            reportReestrService.putReportAccess(report, reportDto.getUsersAccess());
            // Dropped output-type rows are deleted explicitly only after save, links and access
            // have run.
            repOutTypeRepository.deleteAll(repOutTypes_toDelete);

            massMailNotificationService.notifyReport(report);
            // The returned DTO is rebuilt from the saved entity, so values such as a defaulted
            // pcRoute reach the caller; the final constructor argument is left null.
            return reportToReportDto(report);

        } else {
            throw new ReportReestrAPIException("Report id=" + reportDto.getId() + " not found.");
        }
    }

    /**
     * A missing id surfaces as the not-found API exception rather than as an empty result.
     */
    @Override
    public Report getReport(Long id) throws ReportReestrAPINotFoundException {
        return reportRepository.findById(id).orElseThrow(
                new ReportReestrAPINotFoundException("Отчет с таким идентификатором не найден")
        );
    }

    /**
     * Returns the newest report by dateCreate among top-level API reports that match form code,
     * BIC, report date and plugin and have status FORMED, CONTROLLED, CREATED, EDITED or PACKED.
     * Child reports are excluded by the null reportId condition in the query name.
     */
    @Override
    public Report getReportByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId)
            throws ReportReestrAPINotFoundException {
        List<Integer> statusReportList = new ArrayList<>();
        statusReportList.add(StatusReport.FORMED.getCode());
        statusReportList.add(StatusReport.CONTROLLED.getCode());
        statusReportList.add(StatusReport.CREATED.getCode());
        statusReportList.add(StatusReport.EDITED.getCode());
        statusReportList.add(StatusReport.PACKED.getCode());
        return reportRepository.
                findFirstByFormCodeAndBicAndDateReportAndPluginIdAndStatusReportInAndSourceFormAndReportIdNullOrderByDateCreateDesc(
                        formCode,
                        bic,
                        dateReport,
                        pluginId,
                        statusReportList,
                        ReportSourceEnum.API
                ).orElseThrow(
                        new ReportReestrAPINotFoundException("Отчет с таким параметрами не найден")
                );
    }

    /**
     * Same query and status list as the getter above, but returns an Optional, so
     * createReportDtoStoreFile can test for a duplicate without catching an exception.
     */
    private Optional<Report> seekReportBy4(String formCode, String bic, LocalDate dateReport, String pluginId) {
        List<Integer> statusReportList = new ArrayList<>();
        statusReportList.add(StatusReport.FORMED.getCode());
        statusReportList.add(StatusReport.CONTROLLED.getCode());
        statusReportList.add(StatusReport.CREATED.getCode());
        statusReportList.add(StatusReport.EDITED.getCode());
        statusReportList.add(StatusReport.PACKED.getCode());
        return reportRepository.
                findFirstByFormCodeAndBicAndDateReportAndPluginIdAndStatusReportInAndSourceFormAndReportIdNullOrderByDateCreateDesc(
                        formCode,
                        bic,
                        dateReport,
                        pluginId,
                        statusReportList,
                        ReportSourceEnum.API
                );
    }

    /**
     * Same lookup, but over FORMED, PACKED, SENDED and the transport, TALK and OES receipt
     * outcomes. CREATED, CONTROLLED and EDITED are not included, so a report in those states is
     * not found here.
     */
    @Override
    public Report getFormedReportByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId)
            throws ReportReestrAPINotFoundException {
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
        return reportRepository.
                findFirstByFormCodeAndBicAndDateReportAndPluginIdAndStatusReportInAndSourceFormAndReportIdNullOrderByDateCreateDesc(
                        formCode,
                        bic,
                        dateReport,
                        pluginId,
                        statusReportList,
                        ReportSourceEnum.API
                ).orElseThrow(
                        new ReportReestrAPINotFoundException("Отчет с таким параметрами не найден")
                );
    }

    @Override
    public ReportDto getReportDto(Long id) throws ReportReestrAPINotFoundException {
        return reportToReportDto(getReport(id));
    }

    @Override
    public ReportDto getReportDtoByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId)
            throws ReportReestrAPINotFoundException {
        return reportToReportDto(getReportByFormCodeAndBicAndDateReportAndPluginId(formCode, bic, dateReport, pluginId));
    }

    /**
     * Refuses with ReportReestrAPINotAllowed when the report is a child, or when ReportReestrUtils
     * says its status does not allow deletion; the message names the status when its code is
     * known. Only then does ReportReestrService remove the report, with its checked exception
     * rewrapped.
     */
    @Override
    public void deleteReport(long reportId) throws ReportReestrAPIException, ReportReestrAPINotFoundException, ReportReestrAPINotAllowed {

        Optional<Report> reportOptional = reportRepository.findById(reportId);
        if (reportOptional.isEmpty()) {
            throw new ReportReestrAPINotFoundException("Отчет с таким идентификатором не найден");
        }
        Report report = reportOptional.get();
        // A non-null reportId marks a child report; the message tells the caller which parent to
        // delete instead.
        if (report.getReportId() != null) {
            throw new ReportReestrAPINotAllowed("Для удаление вложенного отчета/документа необходимо удалить родительский документ " + report.getReportId());
        }
        if (!ReportReestrUtils.isMaySetDeletedOnReport(report)) {
            RepStatusEnum repStatusEnum = RepStatusEnum.getByCode(report.getStatusReport());
            if (repStatusEnum != null) {
                throw new ReportReestrAPINotAllowed("Текущий статус " + repStatusEnum.getName()
                        + " отчета " + reportId + " не предполагает его удаления");
            } else {
                throw new ReportReestrAPINotAllowed("Текущий статус отчета " + reportId +
                        "не определен, что не предполагает его удаления");
            }
        }
        try {
            reportReestrService.deleteReportFinaly(report);
        } catch (ReportReestrException e) {
            throw new ReportReestrAPIException(e);
        }
    }

    /**
     * Validates before looking up the parent, so a bad fileType is reported even for an unknown
     * report id. Returns the new attachment's id.
     */
    @Override
    public Long createRepAttach(Long reportId, RepAttach repAttach_json) throws ReportReestrAPIException {
        validateRepAttach(repAttach_json);
        RepAttach repAttach = new RepAttach();
        repAttach.setReport(reportRepository.findById(reportId).orElseThrow(new ReportReestrAPIException("Report id=" + reportId + " not found.")));
        repAttach.setFileType(repAttach_json.getFileType());
        repAttach.setFileName(repAttach_json.getFileName());
        repAttach.setNpp(repAttach_json.getNpp());
        repAttach.setPrim(repAttach_json.getPrim());
        repAttach.setFileLength(repAttach_json.getFileLength());
        return repAttachRepository.save(repAttach).getId();
    }

    /**
     * An unknown id gives null rather than an exception; getRepOutType behaves the same way.
     */
    @Override
    public RepAttach getRepAttach(Long repAttachId) {
        return repAttachRepository.findById(repAttachId).orElse(null);
    }

    @Override
    public List<RepAttach> getRepAttaches(Long reportId) throws ReportReestrAPIException {
        return repAttachRepository.findRepAttachesByReport(reportRepository.findById(reportId)
                .orElseThrow(new ReportReestrAPIException("Report id=" + reportId + " not found.")));
    }

    /**
     * Replaces fileType, fileName, npp, prim and fileLength on the stored attachment; the owning
     * report is not changed.
     */
    @Override
    public RepAttach updateRepAttach(RepAttach repAttach_json) throws ReportReestrAPIException {
        validateRepAttach(repAttach_json);
        RepAttach repAttach = repAttachRepository.findById(repAttach_json.getId())
                .orElseThrow(new ReportReestrAPIException("Report Attach id=" + repAttach_json.getId() + " not found."));
        repAttach.setFileType(repAttach_json.getFileType());
        repAttach.setFileName(repAttach_json.getFileName());
        repAttach.setNpp(repAttach_json.getNpp());
        repAttach.setPrim(repAttach_json.getPrim());
        repAttach.setFileLength(repAttach_json.getFileLength());
        return repAttachRepository.save(repAttach);
    }

    /**
     * Deletes by id directly, with no status check on the owning report.
     */
    @Override
    public void deleteRepAttach(Long repAttachId) {
        repAttachRepository.deleteById(repAttachId);
    }

    /**
     * Validation comes first, then the parent lookup; only outTypeId is taken from the request.
     */
    @Override
    public Long createRepOutType(Long reportId, RepOutType repOutType_json) throws ReportReestrAPIException {
        validateRepOutTypeJson(repOutType_json);
        RepOutType repOutType = new RepOutType();
        repOutType.setReport(reportRepository.findById(reportId)
                .orElseThrow(new ReportReestrAPIException("Report id=" + reportId + " not found.")));
        repOutType.setOutTypeId(repOutType_json.getOutTypeId());
        return repOutTypeRepository.save(repOutType).getId();
    }

    @Override
    public RepOutType getRepOutType(Long repOutTypeId) {
        return repOutTypeRepository.findById(repOutTypeId).orElse(null);
    }

    @Override
    public List<RepOutType> getRepOutTypes(Long reportId) throws ReportReestrAPIException {
        return repOutTypeRepository.findRepOutTypesByReport(reportRepository.findById(reportId)
                .orElseThrow(new ReportReestrAPIException("Report id=" + reportId + " not found.")));
    }

    /**
     * Only outTypeId changes; the owning report stays the same.
     */
    @Override
    public RepOutType updateRepOutType(RepOutType repOutType_json) throws ReportReestrAPIException {
        validateRepOutTypeJson(repOutType_json);
        RepOutType repOutType = repOutTypeRepository.findById(repOutType_json.getId())
                .orElseThrow(new ReportReestrAPIException("Report Attach id=" + repOutType_json.getId() + " not found."));
        repOutType.setOutTypeId(repOutType_json.getOutTypeId());
        return repOutTypeRepository.save(repOutType);
    }

    @Override
    public void deleteRepOutType(Long repOutTypeId) {
        repOutTypeRepository.deleteById(repOutTypeId);
    }

    /**
     * The cast to List depends on the concrete collection that findAll returns.
     */
    @Override
    public List<RepStatus> getRepStatuses() {
        return (List<RepStatus>) repStatusRepository.findAll();
    }

    @Override
    public List<TpkgOutType> getTpkgOutTypes() {
        return (List<TpkgOutType>) tpkgOutTypeRepository.findAll();
    }

    /**
     * Maps an entity to the DTO positionally, turning the numeric status into StatusReport and
     * each output-type id into its enum. Both child collections must be non-null, because they are
     * iterated directly.
     */
    private ReportDto reportToReportDto(Report report) {
        List<RepAttachDto> repAttaches = repAttachesToRepAttachesDto(report.getRepAttaches());
        List<TpkgOutTypes> outTypesEnum = repOutTypesToEnums(report.getRepOutTypes());

        return new ReportDto(report.getId(),
                report.getCountReports(),
                report.getDateReport(),
                report.getDateCreate(),
                report.getDateModif(),
                report.getDateForm(),
                report.getPluginId(),
                report.getPluginVersion(),
                StatusReport.getByCode(report.getStatusReport()),
                report.getRepName(),
                report.getFileName(),
                report.getFileDir(),
                report.getFormCode(),
                report.getBic(),
                report.getGuid(),
                report.getOkud(),
                report.getRegn(),
                report.getFiln(),
                report.getPcRoute(),
                report.getSignOptionId(),
                repAttaches,
                outTypesEnum,
                null
        );
    }

    private List<RepAttachDto> repAttachesToRepAttachesDto(List<RepAttach> repAttaches) {
        List<RepAttachDto> repAttachesDto = new ArrayList<>();
        repAttaches.forEach(repAttach -> repAttachesDto.add(repAttachToRepAttachDto(repAttach)));
        return repAttachesDto;
    }

    private RepAttachDto repAttachToRepAttachDto(RepAttach repAttach) {
        return new RepAttachDto(repAttach.getId(),
                repAttach.getNpp(),
                repAttach.getFileName(),
                repAttach.getFileType(),
                repAttach.getFileLength(),
                repAttach.getPrim());
    }

    private List<TpkgOutTypes> repOutTypesToEnums(List<RepOutType> repOutTypes) {
        List<TpkgOutTypes> tpkgOutTypes = new ArrayList<>();
        // Each stored outTypeId is turned back into its enum by id, mirroring the getId call used
        // when the rows were created from enums.
        repOutTypes.forEach(repOutType -> tpkgOutTypes.add(TpkgOutTypes.getById(repOutType.getOutTypeId())));
        return tpkgOutTypes;
    }

    /**
     * Sets a default pcRoute only when the route is null or empty and okud equals the one code
     * checked here; a non-empty route is left alone. It changes and returns the same object, so it
     * can wrap the argument of save.
     */
    private Report computeRoute(Report report) {
        // маршрут по умолчанию для формы 0409310, если он не задан
        if ((report.getPcRoute() == null
                || (report.getPcRoute() != null && report.getPcRoute().isEmpty()))) {
            if (report.getOkud() != null) {
                if (report.getOkud().equals("0409310")) {
                    report.setPcRoute("Zadacha_113");
                }
            }
        }
        return report;
    }

    /**
     * Asks the plugin registered under the DTO's pluginId for the report file for that date, BIC
     * and form code, and requires the returned File to exist as a regular file. Client failures
     * are rewrapped as the API exception.
     */
    private Path getReportFileFromPlugin(ReportDto reportDto) throws ReportReestrAPIException {
        Plugin plugin = pluginsRegister.findById(reportDto.getPluginId());
        try {
            File reportFile = pluginClient.getReportFile(plugin,
                    reportDto.getDateReport(),
                    reportDto.getBic(),
                    reportDto.getFormCode());
            if (!reportFile.exists() || !reportFile.isFile()) {
                throw new ReportReestrAPIException("Файл отчета не найден после запроса в расширении:" + reportFile.toPath());
            }
            return reportFile.toPath();
        } catch (GetReportFileException e) {
            throw new ReportReestrAPIException(e);
        }
    }

    /**
     * Maps a package file's stateId to a report status and writes it. It does nothing for null
     * input, a missing report id or state, an unknown report, or a stateId outside 1 to 15. The
     * status normally only moves to a higher code, but the three OES acceptance outcomes always
     * overwrite.
     */
    @Override
    public void updateReportStatus(TpkgOutFile tpkgOutFile) {
        StatusReport statusReport = null;
        if (tpkgOutFile != null
                && tpkgOutFile.getReportId() != null
                && tpkgOutFile.getStateId() != null) {
            Optional<Report> reportOptional = reportRepository.findById(tpkgOutFile.getReportId());
            if (reportOptional.isEmpty()) {
                return;
            }
            Report report = reportOptional.get();
            // The Integer state is unboxed here, which is fine because it was checked for null
            // above. Codes 1 to 15 each map to one status; any other code leaves statusReport
            // null.
            switch (tpkgOutFile.getStateId()) {
                case 1:
                    statusReport = StatusReport.PACKED;
                    break;
                case 2:
                    statusReport = StatusReport.SENDED;
                    break;
                case 3:
                    statusReport = StatusReport.TK_RECEIVED;
                    break;
                case 4:
                    statusReport = StatusReport.TK_NOT_RECEIVED;
                    break;
                case 5:
                    statusReport = StatusReport.OES_RECEIVED;
                    break;
                case 6:
                    statusReport = StatusReport.OES_NOT_RECEIVED;
                    break;
                case 7:
                    statusReport = StatusReport.OES_ACCEPTED;
                    break;
                case 8:
                    statusReport = StatusReport.OES_NOT_ACCEPTED;
                    break;
                case 9:
                    statusReport = StatusReport.OES_ACCEPTED_W_WARNINGS;
                    break;
                case 10:
                    statusReport = StatusReport.TALK_LOADED;
                    break;
                case 11:
                    statusReport = StatusReport.TALK_NOT_LOADED;
                    break;
                case 12:
                    statusReport = StatusReport.TALK_RECEIVED;
                    break;
                case 13:
                    statusReport = StatusReport.TALK_NOT_RECEIVED;
                    break;
                case 14:
                    statusReport = StatusReport.TALK_REGISTERED;
                    break;
                case 15:
                    statusReport = StatusReport.TALK_NOT_REGISTERED;
                    break;
            }
            // An unmapped state returns without saving.
            if (statusReport == null) {
                return;
            }
            // For example, stateId 2 maps to SENDED: if the stored code is already above SENDED's
            // code, nothing is saved. stateId 7 maps to OES_ACCEPTED and is written even over a
            // higher code. A null stored status accepts any mapped value.
            if (report.getStatusReport() == null
                    || report.getStatusReport() < statusReport.getCode()
                    || statusReport.equals(StatusReport.OES_ACCEPTED)
                    || statusReport.equals(StatusReport.OES_NOT_ACCEPTED)
                    || statusReport.equals(StatusReport.OES_ACCEPTED_W_WARNINGS)) {

                report.setStatusReport(statusReport.getCode());
                reportRepository.save(report);
            }
        }
    }

    @Override
    public List<SignOption> getSignOptions() {
        return signOptionService.getSignOptions();
    }

    /**
     * Synchronises report access for each requested user in turn, then asks TpkgOutAccessService
     * to adjust package access from the same list. Once both steps return, the result code is 0.
     */
    @Override
    public Result changeReportsAccess(@NonNull String pluginId, @NonNull List<ReportAccessDto> reportAccessDtos) {
        long startAt = System.currentTimeMillis();
        log.info("start changeReportsAccess for users:{}", reportAccessDtos.size());

        // Users are processed one by one; an exception for one user stops the loop and skips the
        // package step.
        reportAccessDtos.forEach(reportAccessDto -> changeReportAccess(pluginId, reportAccessDto));

        log.info("finished changeReportsAccess, time:{}ms", (System.currentTimeMillis() - startAt));
        // Runs after the per-user loop, which may have filled a missing dateReportAfter on the
        // DTOs, so the package step sees those defaulted dates.
        tpkgOutAccessService.changeTpkgOutAccessByChangeReportAccess(pluginId, reportAccessDtos);
        return new Result(0, "Доступ к отчетам и их упаковкам изменен");
    }

    /**
     * Computes the difference between the reports the user can already reach and the reports that
     * match the requested plugin, form codes, optional BICs and lower report date. It then deletes
     * the access rows the user should lose and adds the missing ones. For example, a user holding
     * reports 1, 2 and 3, with 2, 3 and 4 matching, loses access to 1 and gains access to 4.
     */
    private void changeReportAccess(@NonNull String pluginId, @NonNull ReportAccessDto reportAccessDto) {
        log.debug("start changeReportAccess for {}", reportAccessDto.getUser());
        long startAt = System.currentTimeMillis();
        // Each DeltaUsers row with this userid gets its own RepAccess for every report added. If
        // no row is found, deletions still happen but nothing is added.
        List<DeltaUsers> users = deltaUsersRepository.findAllByUserid(reportAccessDto.getUser());

        if (reportAccessDto.getDateReportAfter() == null) {
            // A missing lower bound defaults to today minus the configured number of days and is
            // written back into the DTO itself.
            reportAccessDto.setDateReportAfter(LocalDate.now().minusDays(configProperties.getReportAccessChangeDays()));
        }

        List<Long> reportsIdsByUidHaveAccess = repAccessRepository.getIdsByPluginIdUidAndDateReport(reportAccessDto.getUser(), pluginId, reportAccessDto.getDateReportAfter());
        // With no BICs, the match uses plugin, form codes and date only; with BICs, it is narrowed
        // to them as well. Results are keyed by report id for the membership tests below.
        Map<Long, Report> reportsMapByFormCodeInAndBicInMustHaveAccess = (
                reportAccessDto.getBics() == null || reportAccessDto.getBics().isEmpty())
                ? reportRepository.findAllByPluginIdAndFormCodeInAndDateReportAfter(pluginId, reportAccessDto.getFormCodes(), reportAccessDto.getDateReportAfter())
                .stream().collect(Collectors.toMap(Report::getId, item -> item))
                : reportRepository.findAllByPluginIdAndFormCodeInAndBicInAndDateReportAfter(pluginId, reportAccessDto.getFormCodes(), reportAccessDto.getBics(), reportAccessDto.getDateReportAfter())
                .stream().collect(Collectors.toMap(Report::getId, item -> item));

        List<Long> forDelete = new ArrayList<>();
        reportsIdsByUidHaveAccess.forEach(idReportHaveAccess -> {
            if (!reportsMapByFormCodeInAndBicInMustHaveAccess.containsKey(idReportHaveAccess)) {
                forDelete.add(idReportHaveAccess);
            }
        });
        log.debug("del repAccess user:{}, reports:{}", reportAccessDto.getUser(), forDelete);
        // Deletion is limited to this user's rows for the listed report ids.
        repAccessRepository.deleteByReport_IdInAndUser_Uid(forDelete, reportAccessDto.getUser());
        log.debug("deleted");

        List<RepAccess> forAdd = new ArrayList<>();
        // A report missing from the current access list gets one row per matched user.
        reportsMapByFormCodeInAndBicInMustHaveAccess.forEach((id, reportMustHaveAccess) -> {
            if (!reportsIdsByUidHaveAccess.contains(id)) {
                users.forEach(user -> forAdd.add(new RepAccess(reportMustHaveAccess, user)));
            }
        });
        log.debug("add repAccess user:{}, repAccess:{}", reportAccessDto.getUser(), forAdd.size());
        repAccessRepository.saveAll(forAdd);
        log.debug("finished changeReportAccess for user {} time:{}ms", reportAccessDto.getUser(), (System.currentTimeMillis() - startAt));
    }

    /**
     * Runs in one transaction, so the state change, upserts and deletions commit or roll back
     * together. A null or unknown id returns code 1 without changes. Stored agreements are keyed
     * by userid, keeping the first row when a user appears twice. Each requested uid updates its
     * row or creates one, and rows whose userid was not requested are deleted, so a null agreement
     * list deletes every keyed agreement of the report.
     */
    @Override
    @Transactional
    public Result updateReportAgreements(ReportAgreementsDto reportAgreementsDto) {
        Optional<Report> found = reportAgreementsDto.getId() == null ? Optional.empty()
                : reportRepository.findById(reportAgreementsDto.getId());
        if (found.isEmpty()) {
            return new Result(1, "Не найден отчет с id " + reportAgreementsDto.getId());
        }
        Report report = found.get();
        report.setRepAgreementState(RepAgreementStateEnum.getById(reportAgreementsDto.getRepAgreementStateId()));
        // The report's own agreement state is saved before the per-user rows are touched.
        reportRepository.save(report);
        Map<String, RepAgreement> byUid = repAgreementRepository.findByReportId(report.getId()).stream()
                .collect(Collectors.toMap(RepAgreement::getUserid, item -> item, (a, b) -> a));
        List<RepAgreementDto> repAgreementDtos = reportAgreementsDto.getRepAgreements() == null
                ? List.of() : reportAgreementsDto.getRepAgreements();
        for (RepAgreementDto repAgreementDto : repAgreementDtos) {
            // Removing from the map marks the row as kept, so what remains afterwards is exactly
            // the set to delete.
            RepAgreement repAgreement = byUid.remove(repAgreementDto.getUid());
            if (repAgreement == null) {
                repAgreement = new RepAgreement(null, report, null, repAgreementDto.getUid(), null);
            }
            repAgreement.setRepAgreementState(repAgreementDto.getRepAgreementState());
            repAgreementRepository.save(repAgreement);
        }
        // The leftovers are agreements for users who are no longer listed.
        repAgreementRepository.deleteAll(byUid.values());
        return new Result(0, "Согласование отчета обновлено");
    }
}
