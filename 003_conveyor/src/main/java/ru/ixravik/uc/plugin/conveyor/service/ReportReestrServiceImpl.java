/*
 * Manages a stored three-level tree of entry points for each taxonomy version: an nfoType, its
 * reportTypes, and their reportPeriodTypes. Any node can also carry a signatory-scheme record and
 * user status meta rows. An import starts in saveEntryPointsExtended, which turns controller data
 * into a detached tree. That tree is either stored fresh, copying schemes and status rows from the
 * most recently updated taxonomy, or synced against the stored tree by matching each level on its
 * name and Russian name. Saving or deleting a scheme on a node cascades the same change to the
 * nodes beneath it, and most public operations end by reloading every stored nfoType, labelling
 * each scheme with its option name and grouping the trees by version.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.plugin.conveyor.controller.ReportReestrDeltaController;
import ru.ixravik.uc.plugin.conveyor.controller.TaxonomyEntryPointsController;
import ru.ixravik.uc.plugin.conveyor.dao.NfoTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.NfoTypeExtendedDto;
import ru.ixravik.uc.plugin.conveyor.dao.ReportPeriodTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.ReportPeriodTypeExtendedDto;
import ru.ixravik.uc.plugin.conveyor.dao.ReportTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.ReportTypeExtendedDto;
import ru.ixravik.uc.plugin.conveyor.dao.Signatories;
import ru.ixravik.uc.plugin.conveyor.dao.TaxonomyEntryPointDto;
import ru.ixravik.uc.plugin.conveyor.dao.UserStatusMetaDto;
import ru.ixravik.uc.plugin.conveyor.dao.repo.NfoTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ReportPeriodTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ReportTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.SignatoriesRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.SignatoriesResponseDto;
import ru.ixravik.uc.plugin.conveyor.dao.repo.UserStatusMetaRepository;
import ru.ixravik.uc.plugin.conveyor.dto.SignOptionDto;
import ru.ixravik.uc.plugin.conveyor.dto.taxonomy.XbrlTaxonomyInfoDto;

/**
 * Every public method reads and writes through the repositories one node at a time, so an
 * operation over a whole tree issues one repository call per node it touches.
 */
@Service
public class ReportReestrServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ReportReestrServiceImpl.class);

    /**
     * Source of the sign options whose ids and names are used to label stored schemes.
     */
    @Autowired
    ReportReestrDeltaController reportReestrDeltaController;

    @Autowired
    TaxonomyEntryPointsController taxonomyEntryPointsController;

    @Autowired
    SignatoriesRepository signatoriesRepository;

    @Autowired
    NfoTypeRepository nfoTypeRepository;

    @Autowired
    ReportTypeRepository reportTypeRepository;

    @Autowired
    ReportPeriodTypeRepository reportPeriodTypeRepository;

    @Autowired
    UserStatusMetaRepository userStatusMetaRepository;


    /**
     * Delegates to the delta controller; getSignatoriesScheme calls this once per request and uses
     * the list as the id-to-name lookup for every node.
     */
    public List<SignOptionDto> getSignOptions() {
        return reportReestrDeltaController.getSignOptions();
    }


    /**
     * Stores the scheme for one node, then writes the same version, entry point and scheme id to
     * each node beneath it: all report types and all their periods for an nfoType, or all periods
     * for a report type. The children are written with only their own id set, so each child row
     * links to a single node. For example, saving scheme 3 on an nfoType with two report types of
     * two periods each makes seven saveSignatoriesInDB calls.
     */
    public List<SignatoriesResponseDto> saveSignatories(Long id, String version, String entryPoint, int idSignatureScheme, Long nfoType_id, Long reportType_id, Long reportPeriodType_id) {
        // сохраняем переданную схему подписантов
        saveSignatoriesInDB(id, version, entryPoint, idSignatureScheme, nfoType_id, reportType_id, reportPeriodType_id);
        if (nfoType_id != null) {
            // если сохраняемая схема является схемой верхнего уровня nfoType, то все дочерние схемы для этой версии таксономии приравниваем этой схеме
            NfoTypeDto nfoTypeDto = nfoTypeRepository.findById(nfoType_id).orElse(null);
            List<ReportTypeDto> reportTypeDtoList = nfoTypeDto.getReportTypeDtoList();
            for (ReportTypeDto reportTypeDto : reportTypeDtoList) {
                // With an id, children that already hold signatories are edited in place. Without
                // an id, or for a child without signatories, the child gets a new row.
                if (id != null && reportTypeDto.getSignatories() != null) {
                    saveSignatoriesInDB(reportTypeDto.getSignatories().getId(), version, entryPoint, idSignatureScheme, null, reportTypeDto.getId(), null);
                } else {
                    saveSignatoriesInDB(null, version, entryPoint, idSignatureScheme, null, reportTypeDto.getId(), null);
                }
                List<ReportPeriodTypeDto> reportPeriodTypeDtoList = reportTypeDto.getReportPeriodTypeDtoList();
                for (ReportPeriodTypeDto reportPeriodTypeDto : reportPeriodTypeDtoList) {
                    if (id != null && reportPeriodTypeDto.getSignatories() != null) {
                        // The entry point passed here is replaced inside saveSignatoriesInDB by
                        // the period's own entry point string.
                        saveSignatoriesInDB(reportPeriodTypeDto.getSignatories().getId(), version, entryPoint, idSignatureScheme, null, null, reportPeriodTypeDto.getId());
                    } else {
                        saveSignatoriesInDB(null, version, entryPoint, idSignatureScheme, null, null, reportPeriodTypeDto.getId());
                    }
                }
            }
        }
        // A report-type scheme reaches only that report type's periods; the parent nfoType and
        // sibling report types keep their schemes.
        if (reportType_id != null) {
            ReportTypeDto reportTypeDto = reportTypeRepository.findById(reportType_id).orElse(null);
            List<ReportPeriodTypeDto> reportPeriodTypeDtoList = reportTypeDto.getReportPeriodTypeDtoList();
            for (ReportPeriodTypeDto reportPeriodTypeDto : reportPeriodTypeDtoList) {
                if (id != null && reportPeriodTypeDto.getSignatories() != null) {
                    saveSignatoriesInDB(reportPeriodTypeDto.getSignatories().getId(), version, entryPoint, idSignatureScheme, null, null, reportPeriodTypeDto.getId());
                } else {
                    saveSignatoriesInDB(null, version, entryPoint, idSignatureScheme, null, null, reportPeriodTypeDto.getId());
                }
            }
        }
        log.info("Сохранена схема подписантов для версии таксономии {}", version);
        // Returns the hierarchy for every stored version, not only the one just edited.
        return getSignatoriesScheme(nfoTypeRepository.findAll());
    }

    /**
     * Loads the row for a non-null id or starts a new one, fills it, links it to each owner whose
     * id is given and clears the links whose id is null, then saves it. An unknown id is logged
     * and replaced by a new row rather than failing.
     */
    public void saveSignatoriesInDB(Long id, String version, String entryPoint, int idSignatureScheme, Long nfoType_id, Long reportType_id, Long reportPeriodType_id) {
        Signatories signatories;
        if (id == null) {
            signatories = new Signatories();
        } else {
            signatories = signatoriesRepository.findById(id).orElseGet(() -> {
                log.error("Нет подписанта с id: {}. Будет создан новый подписант", id);
                return new Signatories();
            });
        }
        signatories.setVersion(version);
        signatories.setEntryPoint(entryPoint);
        signatories.setIdSignatureScheme(idSignatureScheme);
        // When an owner id is given but not found, ifPresent leaves the field as loaded, so an
        // edited row keeps its previous link for that level.
        if (nfoType_id != null) {
            nfoTypeRepository.findById(nfoType_id).ifPresent(signatories::setNfoType);
        } else {
            signatories.setNfoType(null);
        }
        if (reportType_id != null) {
            reportTypeRepository.findById(reportType_id).ifPresent(signatories::setReportType);
        } else {
            signatories.setReportType(null);
        }
        if (reportPeriodType_id != null) {
            reportPeriodTypeRepository.findById(reportPeriodType_id).ifPresent((reportPeriodTypeDto) -> {
                        signatories.setReportPeriodType(reportPeriodTypeDto);
                        // For a period owner the entry point argument is overridden by the
                        // period's own entry point, so a scheme cascaded from a higher level still
                        // records that period's string.
                        signatories.setEntryPoint(reportPeriodTypeDto.getEntryPoint());
                    }
            );
        } else {
            signatories.setReportPeriodType(null);
        }
        // Saved before the owners below, so the reference they receive is to a stored row.
        signatoriesRepository.save(signatories);
        // сохраним обновленное состояние подписанта в связанные элементы
        if (nfoType_id != null) {
            // The owner is reloaded rather than reused from the lookup above, then pointed at this
            // row and saved, so both sides of the link are written.
            NfoTypeDto nfoTypeDto = nfoTypeRepository.findById(nfoType_id).orElse(null);
            if (nfoTypeDto != null) {
                nfoTypeDto.setSignatories(signatories);
                nfoTypeRepository.save(nfoTypeDto);
            }
        }
        if (reportType_id != null) {
            ReportTypeDto reportTypeDto = reportTypeRepository.findById(reportType_id).orElse(null);
            if (reportTypeDto != null) {
                reportTypeDto.setSignatories(signatories);
                reportTypeRepository.save(reportTypeDto);
            }
        }
        if (reportPeriodType_id != null) {
            ReportPeriodTypeDto reportPeriodTypeDto = reportPeriodTypeRepository.findById(reportPeriodType_id).orElse(null);
            if (reportPeriodTypeDto != null) {
                reportPeriodTypeDto.setSignatories(signatories);
                reportPeriodTypeRepository.save(reportPeriodTypeDto);
            }
        }
    }

    /**
     * Deletes the scheme with this id and, depending on the level it was attached to, the schemes
     * of every node beneath that owner. Children with no scheme pass null, which
     * deleteSignatoriesInDB ignores. An unknown id is only logged; the success log line and the
     * full hierarchy are still produced.
     */
    public List<SignatoriesResponseDto> deleteSignatories(Long id) {
        Signatories signatories = signatoriesRepository.findById(id).orElse(null);
        if (signatories != null) {
            deleteSignatoriesInDB(signatories);
            // The owner links are still readable here because deleteSignatoriesInDB clears only
            // the owners' side of the link, not the fields of this in-memory row.
            if (signatories.getNfoType() != null) {
                List<ReportTypeDto> reportTypeDtoList = signatories.getNfoType().getReportTypeDtoList();
                for (ReportTypeDto reportTypeDto : reportTypeDtoList) {
                    deleteSignatoriesInDB(reportTypeDto.getSignatories());
                    List<ReportPeriodTypeDto> reportPeriodTypeDtoList = reportTypeDto.getReportPeriodTypeDtoList();
                    for (ReportPeriodTypeDto reportPeriodTypeDto : reportPeriodTypeDtoList) {
                        deleteSignatoriesInDB(reportPeriodTypeDto.getSignatories());
                    }
                }
            }
            if (signatories.getReportType() != null) {
                ReportTypeDto reportTypeDto = signatories.getReportType();
                List<ReportPeriodTypeDto> reportPeriodTypeDtoList = reportTypeDto.getReportPeriodTypeDtoList();
                for (ReportPeriodTypeDto reportPeriodTypeDto : reportPeriodTypeDtoList) {
                    deleteSignatoriesInDB(reportPeriodTypeDto.getSignatories());
                }
            }
        } else {
            log.error("В БД отсутствует схема подписания с id = {}", id);
        }
        log.info("Схема подписания для id = {} и для нижележащих уровней удалена", id);
        return getSignatoriesScheme(nfoTypeRepository.findAll());
    }

    /**
     * Unlinks the row from every owner it names, saving each owner, and only then deletes the row,
     * so no owner is left holding a reference to a deleted scheme. A null argument is a no-op,
     * which lets callers pass a child's scheme without checking it.
     */
    public void deleteSignatoriesInDB(Signatories signatories) {
        if (signatories != null) {
            if (signatories.getNfoType() != null) {
                NfoTypeDto nfoTypeDto = signatories.getNfoType();
                nfoTypeDto.setSignatories(null);
                nfoTypeRepository.save(nfoTypeDto);
            }
            if (signatories.getReportType() != null) {
                ReportTypeDto reportTypeDto = signatories.getReportType();
                reportTypeDto.setSignatories(null);
                reportTypeRepository.save(reportTypeDto);
            }
            if (signatories.getReportPeriodType() != null) {
                ReportPeriodTypeDto reportPeriodTypeDto = signatories.getReportPeriodType();
                reportPeriodTypeDto.setSignatories(null);
                reportPeriodTypeRepository.save(reportPeriodTypeDto);
            }
            signatoriesRepository.delete(signatories);
        }
    }

    /**
     * Fills the display name of every scheme found at any level of the given trees, then groups
     * the trees by version. The sign options are fetched once and shared by all lookups. Names are
     * set on the passed objects in memory, and this method calls no save.
     */
    public List<SignatoriesResponseDto> getSignatoriesScheme(List<NfoTypeDto> nfoTypeDtoList) {
        List<SignOptionDto> signOptionDtos = getSignOptions();
        for (NfoTypeDto nfoTypeDto : nfoTypeDtoList) {
            Signatories signatoriesNfoType = nfoTypeDto.getSignatories();
            if (signatoriesNfoType != null) {
                String name = getSignatoriesName(signatoriesNfoType.getIdSignatureScheme(), signOptionDtos);
                signatoriesNfoType.setName(name);
                // Re-assigns the same object the node already held; the name was set on it
                // directly.
                nfoTypeDto.setSignatories(signatoriesNfoType);
            }
            List<ReportTypeDto> reportTypeDtoList = nfoTypeDto.getReportTypeDtoList();
            for (ReportTypeDto reportTypeDto : reportTypeDtoList) {
                Signatories signatoriesReportType = reportTypeDto.getSignatories();
                if (signatoriesReportType != null) {
                    String name = getSignatoriesName(signatoriesReportType.getIdSignatureScheme(), signOptionDtos);
                    signatoriesReportType.setName(name);
                    reportTypeDto.setSignatories(signatoriesReportType);
                }
                List<ReportPeriodTypeDto> reportPeriodTypeDtoList = reportTypeDto.getReportPeriodTypeDtoList();
                for (ReportPeriodTypeDto reportPeriodTypeDto : reportPeriodTypeDtoList) {
                    Signatories signatoriesReportPeriodType = reportPeriodTypeDto.getSignatories();
                    if (signatoriesReportPeriodType != null) {
                        String name = getSignatoriesName(signatoriesReportPeriodType.getIdSignatureScheme(), signOptionDtos);
                        signatoriesReportPeriodType.setName(name);
                        reportPeriodTypeDto.setSignatories(signatoriesReportPeriodType);
                    }
                }
            }
        }
        return getHierarchyMap(nfoTypeDtoList);
    }

    /**
     * Same result as the end of the write operations: every stored version, with scheme names
     * filled in.
     */
    public List<SignatoriesResponseDto> getNfoTypes() {
        return getSignatoriesScheme(nfoTypeRepository.findAll());
    }


    /**
     * Deletes the whole tree for one version from the bottom up: periods before their report type
     * and report types before their nfoType, then every scheme row recorded with that version.
     * User status meta rows are not touched here; deleteSignatoriesAndUserMetaStatus clears those.
     * Returns the nfoTypes still stored for the version, which is empty after a complete run.
     */
    public List<NfoTypeDto> deleteEntryPointsHierarchy(String version) {
        List<NfoTypeDto> nfoTypeDtoList = nfoTypeRepository.findAllByVersion(version);
        for (NfoTypeDto nfoTypeDto : nfoTypeDtoList) {
            List<ReportTypeDto> reportTypeDtoList = nfoTypeDto.getReportTypeDtoList();
            for (ReportTypeDto reportTypeDto : reportTypeDtoList) {
                List<ReportPeriodTypeDto> reportPeriodTypeDtoList = reportTypeDto.getReportPeriodTypeDtoList();
                for (ReportPeriodTypeDto reportPeriodTypeDto : reportPeriodTypeDtoList) {
                    reportPeriodTypeRepository.delete(reportPeriodTypeDto);
                }
                reportTypeRepository.delete(reportTypeDto);
            }
            nfoTypeRepository.delete(nfoTypeDto);
        }
        // Scheme rows are found by their own version field, not through the nodes deleted above.
        List<Signatories> signatoriesList = signatoriesRepository.findAllByVersion(version);
        for (Signatories signatories : signatoriesList) {
            signatoriesRepository.delete(signatories);
        }
        return nfoTypeRepository.findAllByVersion(version);
    }

    /**
     * Builds a detached tree from the controller's extended entry points for taxonomyId, which
     * becomes the version of every new nfoType, and then stores it. Returns null when the data has
     * no nfoTypes or fails a check below; otherwise returns every stored version with scheme
     * names.
     */
    public List<SignatoriesResponseDto> saveEntryPointsExtended(String taxonomyId) {
        List<NfoTypeExtendedDto> nfoTypeExtendedDtoList = taxonomyEntryPointsController.getEntryPointExtended(taxonomyId);
        List<NfoTypeDto> nfoTypeDtoList = new ArrayList<>();
        if (nfoTypeExtendedDtoList.isEmpty()) {
            log.info("Метаданные не содержат точек входа на уровне nfoType");
            return null;
        } else {
            for (NfoTypeExtendedDto nfoTypeExtendedDto : nfoTypeExtendedDtoList) {
                // An nfoType without reportTypes, or with any reportType that has no periods, aborts
                // the whole import with null. Nothing is stored, because saving starts only after
                // this loop has finished.
                if (nfoTypeExtendedDto.getReportTypes().isEmpty()) {
                    log.info("Метаданные не содержат точек входа на уровне reportType");
                    return null;
                } else if (nfoTypeExtendedDto.getReportTypes().stream().anyMatch(reportType -> reportType.getReportPeriodTypes().isEmpty())) {
                    log.info("Метаданные не содержат точек входа на уровне reportPeriodType");
                    return null;
                }
                // The nfoType's names come from the first period of its first report type, and
                // each report type's names come from its own first period; the checks above
                // guarantee both lists have an element. For example, if that first entry point
                // names nfoType A, the whole group is stored under A even if later entry points
                // name another.
                String nfoTypeName = nfoTypeExtendedDto.getReportTypes().get(0).getReportPeriodTypes().get(0).getEntryPoint().getNfoType();
                String nfoTypeNameRus = nfoTypeExtendedDto.getReportTypes().get(0).getReportPeriodTypes().get(0).getEntryPoint().getNfoTypeRus();
                NfoTypeDto nfoTypeDto = new NfoTypeDto(nfoTypeName, nfoTypeNameRus, taxonomyId);
                List<ReportTypeExtendedDto> reportTypeExtendedDtoList = nfoTypeExtendedDto.getReportTypes();
                List<ReportTypeDto> reportTypeDtoList = new ArrayList<>();
                for (ReportTypeExtendedDto reportTypeExtendedDto : reportTypeExtendedDtoList) {
                    String reportTypeName = reportTypeExtendedDto.getReportPeriodTypes().get(0).getEntryPoint().getReportType();
                    String reportTypeRusName = reportTypeExtendedDto.getReportPeriodTypes().get(0).getEntryPoint().getReportTypeRus();
                    // Each child gets its parent object at construction, and the parent gets its
                    // child list afterwards, so both directions of the link exist before anything
                    // is saved.
                    ReportTypeDto reportTypeDto = new ReportTypeDto(reportTypeName, reportTypeRusName, nfoTypeDto);
                    List<ReportPeriodTypeExtendedDto> reportPeriodTypeExtendedDtoList = reportTypeExtendedDto.getReportPeriodTypes();
                    List<ReportPeriodTypeDto> reportPeriodTypeDtoList = new ArrayList<>();
                    for (ReportPeriodTypeExtendedDto reportPeriodTypeExtendedDto : reportPeriodTypeExtendedDtoList) {
                        String reportPeriodTypeName = reportPeriodTypeExtendedDto.getEntryPoint().getReportPeriodType();
                        String reportPeriodTypeRusName = reportPeriodTypeExtendedDto.getEntryPoint().getReportPeriodTypeRus();
                        // The period keeps the raw entry point string, which saveSignatoriesInDB
                        // later copies onto any scheme attached to it.
                        ReportPeriodTypeDto reportPeriodTypeDto = new ReportPeriodTypeDto(reportPeriodTypeName, reportPeriodTypeRusName, reportPeriodTypeExtendedDto.getEntryPoint().getEntryPoint(), reportTypeDto);
                        reportPeriodTypeDtoList.add(reportPeriodTypeDto);
                    }
                    reportTypeDto.setReportPeriodTypeDtoList(reportPeriodTypeDtoList);
                    reportTypeDtoList.add(reportTypeDto);
                }
                nfoTypeDto.setReportTypeDtoList(reportTypeDtoList);
                nfoTypeDtoList.add(nfoTypeDto);
            }
            // проверка на то, что версия метаданных уже сохранена

            List<NfoTypeDto> nfoTypeDtoInDB = nfoTypeRepository.findAllByVersion(taxonomyId);

            // A version that already has stored nfoTypes is synced instead of inserted; only a
            // first import inherits schemes and status rows from another version.
            if (!nfoTypeDtoInDB.isEmpty()) {

                log.info("Версия метаданных {} уже была сохранена, точки входа будут обновлены", taxonomyId);

                updateEntryPointsInDb(nfoTypeDtoList);

            } else {
                // Saving comes before inheritAccess because the copied status rows are keyed by
                // the incoming nodes' ids.
                nfoTypeRepository.saveAll(nfoTypeDtoList);
                inheritAccess(nfoTypeDtoList);
                log.info("Точки входа для версии таксономии {} сохранены в БД", taxonomyId);
            }
        }
        return getSignatoriesScheme(nfoTypeRepository.findAll());
    }


    /**
     * Copies schemes and user status rows onto a freshly saved tree from the taxonomy with the
     * latest updated time reported by the controller. Returns without any change when the
     * controller lists no taxonomies.
     */
    public void inheritAccess(List<NfoTypeDto> incomingNfoTypeDtoList) {
        List<XbrlTaxonomyInfoDto> xbrlTaxonomyInfoDtoList = taxonomyEntryPointsController.getXbrlTaxonomyList();
        if (xbrlTaxonomyInfoDtoList.isEmpty()) {
            log.info("Доступы к типам документов и подписанты не будут унаследованы, так как нет включённых метаданных");
            return;
        }
        // Sorted newest first. The updated-time strings are parsed as offset date-times, so a
        // value not in that ISO form throws DateTimeParseException and stops the inheritance. Of
        // two taxonomies whose times differ only by a later hour, the later one is picked.
        List<XbrlTaxonomyInfoDto> sortedMetadataList = xbrlTaxonomyInfoDtoList.stream()
                .sorted(Comparator.comparing(dto -> OffsetDateTime.parse(dto.getUpdatedTime()), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        String existingVersion = sortedMetadataList.get(0).getVersion();
        log.info("Доступы к типам документов и подписанты будут унаследованы у версии метаданных {}", existingVersion);
        // Only nodes stored under the chosen version are used as the source; if none match by
        // name, nothing is inherited.
        List<NfoTypeDto> existingNfoTypeDtoList = nfoTypeRepository.findAllByVersion(existingVersion);
        nfoTypeInheritAccess(existingNfoTypeDtoList, incomingNfoTypeDtoList);
    }

    /**
     * Matches incoming nfoTypes to stored ones by name and Russian name. For each match it creates
     * a new scheme row with the incoming version, an empty entry point and the old scheme id,
     * copies every status row onto the incoming node, and descends into the report types. An
     * incoming nfoType with no match inherits nothing, and neither does its subtree.
     * Collectors.toMap throws IllegalStateException if two stored nfoTypes share a key.
     */
    public void nfoTypeInheritAccess(List<NfoTypeDto> existingNfoTypeDtoList, List<NfoTypeDto> incomingNfoTypeDtoList) {

        Map<String, NfoTypeDto> existingMap = existingNfoTypeDtoList.stream()
                .collect(Collectors.toMap(this::getNfoKey, n -> n));

        for (NfoTypeDto incomingNfoTypeDto : incomingNfoTypeDtoList) {
            if (existingMap.containsKey(getNfoKey(incomingNfoTypeDto))) {
                NfoTypeDto existingNfoTypeDto = existingMap.get(getNfoKey(incomingNfoTypeDto));
                log.info("Подписанты и доступы к типам документов будут скопированы для nfoType {} : {}",
                        incomingNfoTypeDto.getName(), incomingNfoTypeDto.getNameRus());
                if (existingNfoTypeDto.getSignatories() != null) {
                    // A new row is created rather than relinking the old one, so the source
                    // version keeps its own scheme.
                    Signatories signatories = new Signatories(incomingNfoTypeDto.getVersion(), "",
                            incomingNfoTypeDto, existingNfoTypeDto.getSignatories().getIdSignatureScheme());
                    signatoriesRepository.save(signatories);
                    incomingNfoTypeDto.setSignatories(signatories);
                    nfoTypeRepository.save(incomingNfoTypeDto);
                }
                // Status rows are found by the source node's id and re-created against the
                // incoming node's id.
                List<UserStatusMetaDto> existingStatusList = userStatusMetaRepository.findAllByNfoType(existingNfoTypeDto.getId());
                if (!existingStatusList.isEmpty()) {
                    for (UserStatusMetaDto existingUserStatus : existingStatusList) {
                        inheritStatusMeta(existingUserStatus, incomingNfoTypeDto.getVersion(), incomingNfoTypeDto.getId(), null, null);
                    }
                }
                reportTypeInheritAccess(existingNfoTypeDto.getReportTypeDtoList(), incomingNfoTypeDto.getReportTypeDtoList());
            }

        }

    }


    /**
     * Same rule one level down, with the version read from the incoming report type's parent
     * nfoType. Duplicate keys among the stored report types make toMap throw.
     */
    public void reportTypeInheritAccess(List<ReportTypeDto> existingReportTypeDtoList, List<ReportTypeDto> incomingReportTypeDtoList) {
        Map<String, ReportTypeDto> existingMap = existingReportTypeDtoList.stream()
                .collect(Collectors.toMap(this::getReportKey, n -> n));
        for (ReportTypeDto incomingReportTypeDto : incomingReportTypeDtoList) {
            if (existingMap.containsKey(getReportKey(incomingReportTypeDto))) {
                ReportTypeDto existingReportTypeDto = existingMap.get(getReportKey(incomingReportTypeDto));
                log.info("Подписанты и доступы к типам документов будут скопированы для reportType {} : {}",
                        incomingReportTypeDto.getName(), incomingReportTypeDto.getNameRus());
                if (existingReportTypeDto.getSignatories() != null) {
                    Signatories signatories = new Signatories(incomingReportTypeDto.getNfoTypeDto().getVersion(), "",
                            incomingReportTypeDto, existingReportTypeDto.getSignatories().getIdSignatureScheme());
                    signatoriesRepository.save(signatories);
                    incomingReportTypeDto.setSignatories(signatories);
                    reportTypeRepository.save(incomingReportTypeDto);
                }
                List<UserStatusMetaDto> existingStatusList = userStatusMetaRepository.findAllByReportType(existingReportTypeDto.getId());
                if (!existingStatusList.isEmpty()) {
                    for (UserStatusMetaDto existingUserStatus : existingStatusList) {
                        inheritStatusMeta(existingUserStatus, incomingReportTypeDto.getNfoTypeDto().getVersion(), null, incomingReportTypeDto.getId(), null);
                    }
                }
                // Recurses only into matched report types, so periods under an unmatched report
                // type inherit nothing.
                reportPeriodTypeInheritAccess(existingReportTypeDto.getReportPeriodTypeDtoList(), incomingReportTypeDto.getReportPeriodTypeDtoList());
            }
        }
    }


    /**
     * Lowest level of inheritance. Unlike the levels above, the new scheme row keeps the incoming
     * period's own entry point, and there is no further level to descend into.
     */
    public void reportPeriodTypeInheritAccess(List<ReportPeriodTypeDto> existingReportPeriodTypeDtoList, List<ReportPeriodTypeDto> incomingReportPeriodTypeDtoList) {
        Map<String, ReportPeriodTypeDto> existingMap = existingReportPeriodTypeDtoList.stream()
                .collect(Collectors.toMap(this::getReportPeriodKey, n -> n));
        for (ReportPeriodTypeDto incomingReportPeriodTypeDto : incomingReportPeriodTypeDtoList) {
            if (existingMap.containsKey(getReportPeriodKey(incomingReportPeriodTypeDto))) {
                ReportPeriodTypeDto existingReportPeriodTypeDto = existingMap.get(getReportPeriodKey(incomingReportPeriodTypeDto));
                log.info("Подписанты и доступы к типам документов будут скопированы для reportPeriodType {} : {}",
                        incomingReportPeriodTypeDto.getName(), incomingReportPeriodTypeDto.getNameRus());
                if (existingReportPeriodTypeDto.getSignatories() != null) {
                    Signatories signatories = new Signatories(incomingReportPeriodTypeDto.getReportTypeDto().getNfoTypeDto().getVersion(),
                            incomingReportPeriodTypeDto.getEntryPoint(), incomingReportPeriodTypeDto, existingReportPeriodTypeDto.getSignatories().getIdSignatureScheme());
                    signatoriesRepository.save(signatories);
                    incomingReportPeriodTypeDto.setSignatories(signatories);
                    reportPeriodTypeRepository.save(incomingReportPeriodTypeDto);
                }
                List<UserStatusMetaDto> existingStatusList = userStatusMetaRepository.findAllByReportPeriodType(existingReportPeriodTypeDto.getId());
                if (!existingStatusList.isEmpty()) {
                    for (UserStatusMetaDto existingUserStatus : existingStatusList) {
                        inheritStatusMeta(existingUserStatus, incomingReportPeriodTypeDto.getReportTypeDto().getNfoTypeDto().getVersion(),
                                null, null, incomingReportPeriodTypeDto.getId());
                    }
                }
            }
        }
    }


    /**
     * Creates a copy of a status row with the same uid, sid and guid and the new version, attached
     * to the target id passed. The copy is skipped when a row with that uid, guid and target
     * already exists, so repeating an inheritance does not duplicate rows. Callers pass exactly
     * one non-null id. For example, a row for uid u1 and guid g1 on report type 10, copied to
     * report type 42, becomes a new row with uid u1, guid g1, the new version and report type 42.
     */
    public void inheritStatusMeta(UserStatusMetaDto existingStatus, String version, Long nfoTypeId, Long reportTypeId, Long reportPeriodTypeId) {
        String uid = existingStatus.getUid();
        String sid = existingStatus.getSid();
        String guid = existingStatus.getGuid();
        UserStatusMetaDto userStatusMetaDto = new UserStatusMetaDto(uid, sid, guid, version);
        if (nfoTypeId != null && !userStatusMetaRepository.existsByUidAndNfoTypeAndGuid(uid, nfoTypeId, guid)) {
            userStatusMetaDto.setNfoType(nfoTypeId);
            userStatusMetaRepository.save(userStatusMetaDto);
        }
        if (reportTypeId != null && !userStatusMetaRepository.existsByUidAndReportTypeAndGuid(uid, reportTypeId, guid)) {
            userStatusMetaDto.setReportType(reportTypeId);
            userStatusMetaRepository.save(userStatusMetaDto);
        }
        if (reportPeriodTypeId != null && !userStatusMetaRepository.existsByUidAndReportPeriodTypeAndGuid(uid, reportPeriodTypeId, guid)) {
            userStatusMetaDto.setReportPeriodType(reportPeriodTypeId);
            userStatusMetaRepository.save(userStatusMetaDto);
        }
    }

    /**
     * Entry point for updating an already stored version; all of the work is in syncNfoTypes.
     */
    public void updateEntryPointsInDb(List<NfoTypeDto> nfoTypeDtoList) {
        syncNfoTypes(nfoTypeDtoList);
    }

    /**
     * The version is read from the first incoming nfoType, so the list must not be empty;
     * saveEntryPointsExtended reaches here only with at least one element, and all of its nfoTypes
     * carry the same taxonomyId.
     */
    public void syncNfoTypes(
            List<NfoTypeDto> newNfoTypes
    ) {
        String version = newNfoTypes.get(0).getVersion();
        List<NfoTypeDto> existingNfoTypes = nfoTypeRepository.findAllByVersion(version);
        syncNfoTypesRecursively(existingNfoTypes, newNfoTypes);
    }

    /**
     * Syncs one version's nfoTypes in two passes, keyed by name and Russian name. First, stored
     * nfoTypes absent from the incoming list are removed with their subtrees; then each incoming
     * nfoType is either saved as new or merged into its stored match. Duplicate keys in either
     * list make Collectors.toMap throw IllegalStateException before anything changes.
     */
    private void syncNfoTypesRecursively(
            List<NfoTypeDto> existing,
            List<NfoTypeDto> incoming
    ) {

        Map<String, NfoTypeDto> existingMap =
                existing.stream()
                        .collect(Collectors.toMap(this::getNfoKey, n -> n));

        Map<String, NfoTypeDto> incomingMap =
                incoming.stream()
                        .collect(Collectors.toMap(this::getNfoKey, n -> n));

        List<NfoTypeDto> nfoTypesToRemove = new ArrayList<>();

        // -----------------------------
        // 1 DELETE missing nfoType
        // -----------------------------

        for (NfoTypeDto nfoTypeDto : existing) {
            // Removal is decided against the stored list only, so a node saved in the second pass
            // is never a removal candidate.
            if (!incomingMap.containsKey(getNfoKey(nfoTypeDto))) {
                nfoTypesToRemove.add(nfoTypeDto);
            }
        }

        removeNfoTypes(nfoTypesToRemove);

        // -----------------------------
        // 2 INSERT / UPDATE
        // -----------------------------

        for (NfoTypeDto incomingNfoType : incoming) {

            NfoTypeDto existingNfoType =
                    existingMap.get(getNfoKey(incomingNfoType));

            if (existingNfoType == null) {

                // A new nfoType is saved with its incoming subtree; no scheme or status
                // inheritance runs on the update path.
                nfoTypeRepository.save(incomingNfoType);

            } else {

                // The matched incoming node takes the stored id but is not saved itself. The id
                // matters because new report types saved below point at this object as their
                // parent. Since the key covers both names, a match has no name change to write.
                incomingNfoType.setId(existingNfoType.getId());

                syncReportTypes(
                        existingNfoType.getReportTypeDtoList(),
                        incomingNfoType.getReportTypeDtoList()
                );
            }
        }
    }

    /**
     * Name and Russian name joined by a bar, so A and B give A|B; a null name becomes the text
     * null inside the key.
     */
    private String getNfoKey(NfoTypeDto nfo) {
        return nfo.getName() + "|" + nfo.getNameRus();
    }

    /**
     * Removes stored nfoTypes from the bottom up. For each one, its scheme is unlinked and
     * deleted, its status rows are deleted by id, and its report types are removed; the nfoType
     * rows themselves are deleted together at the end. An empty list returns at once.
     */
    public void removeNfoTypes(List<NfoTypeDto> nfoTypeDtoList) {

        if (nfoTypeDtoList.isEmpty()) {
            return;
        }

        for (NfoTypeDto nfoTypeDto : nfoTypeDtoList) {

            Signatories signatories = nfoTypeDto.getSignatories();

            if (signatories != null) {
                // The reference is cleared and saved before the scheme row is deleted, so the
                // nfoType never points at a missing row.
                nfoTypeDto.setSignatories(null);
                nfoTypeRepository.save(nfoTypeDto);
                signatoriesRepository.delete(signatories);
            }

            List<UserStatusMetaDto> userStatusMetaDtoList =
                    userStatusMetaRepository.findAllByNfoType(nfoTypeDto.getId());

            userStatusMetaRepository.deleteAll(userStatusMetaDtoList);

            // removeReportTypes also reloads and saves this nfoType with a shortened child list,
            // which happens before the final deleteAll.
            removeReportTypes(nfoTypeDto.getReportTypeDtoList());
        }

        nfoTypeRepository.deleteAll(nfoTypeDtoList);
    }


    /**
     * Same two-pass sync for the report types under one matched nfoType. A null list on either
     * side is treated as empty: all stored report types are removed when the incoming side has
     * none, and all incoming ones are saved when nothing is stored.
     */
    private void syncReportTypes(
            List<ReportTypeDto> existing,
            List<ReportTypeDto> incoming
    ) {

        if (existing == null) {
            existing = new ArrayList<>();
        }

        if (incoming == null) {
            incoming = new ArrayList<>();
        }

        // Map — key name

        Map<String, ReportTypeDto> existingMap =
                existing.stream()
                        .collect(Collectors.toMap(this::getReportKey, r -> r));

        Map<String, ReportTypeDto> incomingMap =
                incoming.stream()
                        .collect(Collectors.toMap(this::getReportKey, r -> r));

        // лист для удаления

        List<ReportTypeDto> reportTypesToRemove = new ArrayList<>();

        // -----------------------------
        // 1 DELETE missing reportType
        // -----------------------------

        for (ReportTypeDto reportTypeDto : existing) {

            if (!incomingMap.containsKey(getReportKey(reportTypeDto))) {
                reportTypesToRemove.add(reportTypeDto);
            }
        }

        removeReportTypes(reportTypesToRemove);

        // -----------------------------
        // 2 INSERT / UPDATE
        // -----------------------------

        for (ReportTypeDto incomingReportType : incoming) {

            ReportTypeDto existingReportType =
                    existingMap.get(getReportKey(incomingReportType));

            if (existingReportType == null) {

                // The new report type's parent is the incoming nfoType, which already carries the
                // stored id.
                reportTypeRepository.save(incomingReportType);

            } else {

                // As with nfoTypes, the id lets new periods saved below reference the stored
                // report type through this object.
                incomingReportType.setId(existingReportType.getId());

                syncReportPeriodTypes(
                        existingReportType.getReportPeriodTypeDtoList(),
                        incomingReportType.getReportPeriodTypeDtoList()
                );
            }
        }
    }


    /**
     * Same key format as getNfoKey, so two report types under one nfoType with identical name
     * pairs collide in toMap.
     */
    private String getReportKey(ReportTypeDto report) {
        return report.getName() + "|" + report.getNameRus();
    }


    /**
     * Detaches each report type from the hierarchy. Its scheme is unlinked and then deleted, its
     * status rows are deleted, and its periods are removed. Finally its parent nfoType is reloaded
     * and saved with a child list that omits it by id. The parent is found through the report
     * type's own parent reference, which must be set.
     */
    public void removeReportTypes(List<ReportTypeDto> reportTypeDtoList) {

        if (reportTypeDtoList.isEmpty()) {
            return;
        }

        for (ReportTypeDto reportTypeDto : reportTypeDtoList) {

            Signatories signatories = reportTypeDto.getSignatories();

            if (signatories != null) {

                reportTypeDto.setSignatories(null);
                reportTypeRepository.save(reportTypeDto);

                signatoriesRepository.delete(signatories);
            }

            List<UserStatusMetaDto> userStatusMetaDtoList =
                    userStatusMetaRepository.findAllByReportType(reportTypeDto.getId());

            userStatusMetaRepository.deleteAll(userStatusMetaDtoList);

            removeReportPeriodTypes(reportTypeDto.getReportPeriodTypeDtoList());

            // удалить связь с родительским nfoType

            NfoTypeDto nfoTypeDto =
                    nfoTypeRepository.findById(reportTypeDto.getNfoTypeDto().getId())
                            .orElse(null);

            if (nfoTypeDto != null) {

                // Ids are compared with Objects.equals, which tolerates null ids on either side.
                nfoTypeDto.setReportTypeDtoList(
                        nfoTypeDto.getReportTypeDtoList().stream()
                                .filter(item -> !Objects.equals(item.getId(), reportTypeDto.getId()))
                                .collect(Collectors.toList())
                );

                nfoTypeRepository.save(nfoTypeDto);
            }
        }
    }


    /**
     * Syncs the periods under one matched report type: missing periods are removed and unknown
     * ones are saved. A period that matches by name is left exactly as stored, so other fields of
     * the incoming copy, such as its entry point string, are not written.
     */
    private void syncReportPeriodTypes(
            List<ReportPeriodTypeDto> existing,
            List<ReportPeriodTypeDto> incoming
    ) {

        if (existing == null) {
            existing = new ArrayList<>();
        }

        if (incoming == null) {
            incoming = new ArrayList<>();
        }

        Map<String, ReportPeriodTypeDto> existingMap =
                existing.stream()
                        .collect(Collectors.toMap(this::getReportPeriodKey, p -> p));

        Map<String, ReportPeriodTypeDto> incomingMap =
                incoming.stream()
                        .collect(Collectors.toMap(this::getReportPeriodKey, p -> p));

        List<ReportPeriodTypeDto> reportPeriodTypesToRemove = new ArrayList<>();

        // -----------------------------
        // 1 DELETE missing
        // -----------------------------

        for (ReportPeriodTypeDto reportPeriodTypeDto : existing) {

            if (!incomingMap.containsKey(getReportPeriodKey(reportPeriodTypeDto))) {
                reportPeriodTypesToRemove.add(reportPeriodTypeDto);
            }
        }

        removeReportPeriodTypes(reportPeriodTypesToRemove);

        // -----------------------------
        // 2 INSERT
        // -----------------------------

        for (ReportPeriodTypeDto incomingPeriodType : incoming) {

            if (!existingMap.containsKey(getReportPeriodKey(incomingPeriodType))) {
                // The new period's parent is the incoming report type, which holds the stored id.
                reportPeriodTypeRepository.save(incomingPeriodType);
            }
        }
    }

    private String getReportPeriodKey(ReportPeriodTypeDto period) {
        return period.getName() + "|" + period.getNameRus();
    }


    /**
     * Same detach steps as removeReportTypes one level down. The scheme is unlinked and then
     * deleted, status rows are deleted by period id, and the parent report type is reloaded and
     * saved without this period.
     */
    public void removeReportPeriodTypes(List<ReportPeriodTypeDto> reportPeriodTypeDtoList) {

        if (reportPeriodTypeDtoList.isEmpty()) {
            return;
        }

        for (ReportPeriodTypeDto reportPeriodTypeDto : reportPeriodTypeDtoList) {

            Signatories signatories = reportPeriodTypeDto.getSignatories();

            if (signatories != null) {

                reportPeriodTypeDto.setSignatories(null);
                reportPeriodTypeRepository.save(reportPeriodTypeDto);

                signatoriesRepository.delete(signatories);
            }

            List<UserStatusMetaDto> userStatusMetaDtoList =
                    userStatusMetaRepository.findAllByReportPeriodType(reportPeriodTypeDto.getId());

            userStatusMetaRepository.deleteAll(userStatusMetaDtoList);

            // удалить связь с родительским reportType

            ReportTypeDto reportTypeDto =
                    reportTypeRepository.findById(reportPeriodTypeDto.getReportTypeDto().getId())
                            .orElse(null);

            if (reportTypeDto != null) {

                reportTypeDto.setReportPeriodTypeDtoList(
                        reportTypeDto.getReportPeriodTypeDtoList().stream()
                                .filter(item -> !Objects.equals(item.getId(), reportPeriodTypeDto.getId()))
                                .collect(Collectors.toList())
                );

                reportTypeRepository.save(reportTypeDto);
            }
        }
    }

    /**
     * Clears every scheme and status row in one version's tree while leaving the nfoType, report
     * type and period nodes stored. A version with no stored nfoTypes returns at once. Schemes go
     * through deleteSignatoriesInDB, which unlinks each owner before the delete.
     */
    public void deleteSignatoriesAndUserMetaStatus(String version) {

        List<NfoTypeDto> nfoTypeDtoList = nfoTypeRepository.findAllByVersion(version);

        if (nfoTypeDtoList.isEmpty()){
            return;
        }

        for (NfoTypeDto nfoTypeDto : nfoTypeDtoList) {

            if (nfoTypeDto.getSignatories() != null){
                Signatories signatories = nfoTypeDto.getSignatories();
                deleteSignatoriesInDB(signatories);
            }

            List<UserStatusMetaDto> userStatusInNfoTypeList = userStatusMetaRepository.findAllByNfoType(nfoTypeDto.getId());
            userStatusMetaRepository.deleteAll(userStatusInNfoTypeList);

            for (ReportTypeDto reportTypeDto : nfoTypeDto.getReportTypeDtoList()) {

                if (reportTypeDto.getSignatories() != null){
                    Signatories signatories = reportTypeDto.getSignatories();
                    deleteSignatoriesInDB(signatories);
                }

                List<UserStatusMetaDto> userStatusInReportTypeList = userStatusMetaRepository.findAllByReportType(reportTypeDto.getId());
                userStatusMetaRepository.deleteAll(userStatusInReportTypeList);

                for (ReportPeriodTypeDto reportPeriodTypeDto : reportTypeDto.getReportPeriodTypeDtoList()) {

                    if (reportPeriodTypeDto.getSignatories() != null){
                        Signatories signatories = reportPeriodTypeDto.getSignatories();
                        deleteSignatoriesInDB(signatories);
                    }

                    List<UserStatusMetaDto> userStatusInReportPeriodTypeList = userStatusMetaRepository.findAllByReportPeriodType(reportPeriodTypeDto.getId());
                    userStatusMetaRepository.deleteAll(userStatusInReportPeriodTypeList);

                }

            }

        }

    }


    /**
     * Linear search of the sign options for the scheme id, where the first match wins. When no
     * option matches, or the matched option has an empty name, a fixed fallback text is returned
     * instead. For example, with options 1 and 2, scheme id 2 gives option 2's name and scheme id
     * 7 gives the fallback.
     */
    public String getSignatoriesName(int idSignatureScheme, List<SignOptionDto> signOptionDtoList) {

        String name = "";

        for (SignOptionDto signOptionDto : signOptionDtoList) {
            if (idSignatureScheme == signOptionDto.getId()) {
                name = signOptionDto.getName();
                break;
            }
        }

        if (name.isEmpty()) name = "Название схемы подписания не найдено";

        return name;
    }

    /**
     * Groups nfoTypes by version, keeping their input order inside each group, and wraps each
     * group in one response entry. For example, nfoTypes a, b and c with versions v1, v2 and v1
     * give v1 with a and c, and v2 with b. The order of the entries follows HashMap iteration and
     * is not defined.
     */
    public List<SignatoriesResponseDto> getHierarchyMap(List<NfoTypeDto> nfoTypeDtoList) {

        Map<String, List<NfoTypeDto>> nfoTypeMap = new HashMap<>();
        for (NfoTypeDto nfoTypeDto : nfoTypeDtoList) {
            if (nfoTypeMap.containsKey(nfoTypeDto.getVersion())) {
                // List.of returns an immutable list, so each addition copies the group into a new
                // ArrayList and replaces the map value.
                List<NfoTypeDto> list = new ArrayList<>(nfoTypeMap.get(nfoTypeDto.getVersion()));
                list.add(nfoTypeDto);
                nfoTypeMap.replace(nfoTypeDto.getVersion(), list);
            } else {
                List<NfoTypeDto> list = List.of(nfoTypeDto);
                nfoTypeMap.put(nfoTypeDto.getVersion(), list);
            }
        }
        List<SignatoriesResponseDto> responseList = new ArrayList<>();
        for (String version : nfoTypeMap.keySet()) {
            SignatoriesResponseDto signatories = new SignatoriesResponseDto(version, nfoTypeMap.get(version));
            responseList.add(signatories);
        }
        return responseList;
    }


    /**
     * Overwrites the Russian name of each node from the taxonomy's entry points, matching on the
     * English name. The first matching entry point wins, and a node with no match keeps its
     * current Russian name. Nodes are changed in memory only, and the same list is returned.
     */
    public List<NfoTypeDto> setNameRusInHierarchy(List<NfoTypeDto> nfoTypeDtoList, String taxonomyId) {

        List<TaxonomyEntryPointDto> entryPointsList = taxonomyEntryPointsController.getTaxonomyEntryPoints(taxonomyId);

        for (NfoTypeDto nfoTypeDto : nfoTypeDtoList) {
            for (TaxonomyEntryPointDto entryPoint : entryPointsList) {
                if (nfoTypeDto.getName().equals(entryPoint.getNfoType())) {
                    nfoTypeDto.setNameRus(entryPoint.getNfoTypeRus());
                    break;
                }
            }
            List<ReportTypeDto> reportTypeDtoList = nfoTypeDto.getReportTypeDtoList();
            for (ReportTypeDto reportTypeDto : reportTypeDtoList) {
                for (TaxonomyEntryPointDto entryPoint : entryPointsList) {
                    if (reportTypeDto.getName().equals(entryPoint.getReportType())) {
                        reportTypeDto.setNameRus(entryPoint.getReportTypeRus());
                        break;
                    }
                }
                List<ReportPeriodTypeDto> reportPeriodTypeDtoList = reportTypeDto.getReportPeriodTypeDtoList();
                for (ReportPeriodTypeDto reportPeriodTypeDto : reportPeriodTypeDtoList) {
                    for (TaxonomyEntryPointDto entryPoint : entryPointsList) {
                        // Periods are matched through getReportPeriodTypeName, while the two
                        // levels above use getNfoType and getReportType.
                        if (reportPeriodTypeDto.getName().equals(entryPoint.getReportPeriodTypeName())) {
                            reportPeriodTypeDto.setNameRus(entryPoint.getReportPeriodTypeRus());
                            break;
                        }
                    }
                }
            }
        }

        return nfoTypeDtoList;
    }


}
