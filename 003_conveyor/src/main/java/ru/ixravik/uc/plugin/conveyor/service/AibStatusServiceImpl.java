/*
 * Keeps per-user status records, each keyed by uid and guid and pointing at one nfo type, report
 * type or report period type. saveStatusMeta and deleteStatusMeta keep each nfo-type record in
 * step with the report-type records of its report types, and both rebuild the reply through
 * buildResponseResult. buildResponseResult attaches those records to the signatories scheme tree
 * from reportReestrService. getStatusMetaWithAccess prunes that tree to what the current user
 * holds, unless the user has the root role, and zips it with plugin metadata fetched from the
 * shell. getExcelAccess writes every report-type record to a spreadsheet in a temporary file and
 * returns it as a download.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;

import ru.ixravik.uc.plugin.conveyor.ConveyorApplication;
import ru.ixravik.uc.plugin.conveyor.controller.TaxonomyEntryPointsController;
import ru.ixravik.uc.plugin.conveyor.dao.NfoTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.ReportTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.UserStatusMetaDto;
import ru.ixravik.uc.plugin.conveyor.dao.repo.NfoTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ReportPeriodTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ReportTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.SignatoriesResponseDto;
import ru.ixravik.uc.plugin.conveyor.dao.repo.UserStatusMetaRepository;
import ru.ixravik.uc.plugin.conveyor.dto.MetadataUpdateDto;
import ru.ixravik.uc.plugin.conveyor.dto.report.OrganizationDto;
import ru.ixravik.uc.plugin.conveyor.dto.taxonomy.XbrlTaxonomyInfoDto;
import ru.ixravik.uc.plugin.conveyor.model.ConveyorUserRole;
import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.model.metadata.update.ResultMetadataUpdate;
import ru.ixravik.uc.plugin.conveyor.tools.ExportFileTools;

/**
 * Сервис получения/сохранения для статусов пользователей
 */
@Service
public class AibStatusServiceImpl implements AibStatusService {

    private static final Logger log = LoggerFactory.getLogger(AibStatusServiceImpl.class);

    @Autowired
    UserStatusMetaRepository userStatusMetaRepository;

    @Autowired
    NfoTypeRepository nfoTypeRepository;

    @Autowired
    ReportTypeRepository reportTypeRepository;

    @Autowired
    ReportPeriodTypeRepository reportPeriodTypeRepository;

    /**
     * Concrete implementation, used both to build the signatories scheme from nfo types and to
     * list all nfo types for the root-role branch.
     */
    @Autowired
    ReportReestrServiceImpl reportReestrService;

    @Autowired
    UserInfoService userInfoService;

    @Autowired
    OrganizationsService organizationsService;

    /**
     * Called directly as a service, only for its list of XBRL taxonomies, whose versions act as a
     * filter in two methods.
     */
    @Autowired
    TaxonomyEntryPointsController taxonomyEntryPointsController;

    /**
     * Only used to copy the current authentication into the headers of the shell request.
     */
    @Autowired
    SecurityService securityService;

    @Override
    public Result getStatusMeta(String uid, String guid, String version) {
        // Code 0 marks success; when version is non-null, both the user's records and the nfo
        // types are narrowed to that version, otherwise all of them are used.
        return new Result(0, "Успешно", buildResponseResult(uid, guid, version));
    }

    /**
     * The three ids are optional and handled independently, so one call may create nfo, report and
     * period records together. The duplicate checks key on uid, type and guid, not version, so a
     * record saved under one version blocks a new one under another.
     */
    @Override
    public Result saveStatusMeta(String uid, String sid, Long nfoTypeId, Long reportTypeId, Long reportPeriodTypeId, String guid, String version) {
        UserStatusMetaDto userStatusMetaDto = new UserStatusMetaDto(uid, sid, guid, version);
        // Choosing an nfo type also grants every report type listed under it, each only when that
        // user and guid has no record for it yet.
        if (nfoTypeId != null) {
            if (!userStatusMetaRepository.existsByUidAndNfoTypeAndGuid(uid, nfoTypeId, guid)) {
                UserStatusMetaDto nfoStatusDto = new UserStatusMetaDto(uid, sid, guid, version);
                nfoStatusDto.setNfoType(nfoTypeId);
                userStatusMetaRepository.save(nfoStatusDto);
            }

            // If the nfo type row is missing, its own status is still saved above, but no
            // report-type statuses are added.
            NfoTypeDto nfoTypeDto = nfoTypeRepository.findById(nfoTypeId).orElse(null);
            if(nfoTypeDto!=null) {
                List<ReportTypeDto> reportTypeDtoList = nfoTypeDto.getReportTypeDtoList();
                for (ReportTypeDto reportTypeDto : reportTypeDtoList) {
                    if (!userStatusMetaRepository.existsByUidAndReportTypeAndGuid(uid, reportTypeDto.getId(), guid)) {
                        UserStatusMetaDto userStatusMetaReportType = new UserStatusMetaDto(uid, sid, guid, version);
                        userStatusMetaReportType.setReportType(reportTypeDto.getId());
                        userStatusMetaRepository.save(userStatusMetaReportType);
                    }
                }
            }
        }

        if (reportTypeId != null) {
            // The parent nfo status is only checked when the report-type record is new; if the
            // record already existed, nothing in this block runs.
            if (!userStatusMetaRepository.existsByUidAndReportTypeAndGuid(uid, reportTypeId, guid)) {
                userStatusMetaDto.setReportType(reportTypeId);
                userStatusMetaRepository.save(userStatusMetaDto);

                ReportTypeDto reportTypeDto = reportTypeRepository.findById(reportTypeId).orElse(null);
                if(reportTypeDto!=null) {
                    NfoTypeDto nfoTypeDto = reportTypeDto.getNfoTypeDto();

                    //тут убедимся что соответствующе нфо тайп проставлен
                    if (!userStatusMetaRepository.existsByUidAndNfoTypeAndGuid(uid, nfoTypeDto.getId(), guid)) {
                        UserStatusMetaDto userStatusNfo = new UserStatusMetaDto(uid, sid, guid, version);
                        userStatusNfo.setNfoType(nfoTypeDto.getId());
                        userStatusMetaRepository.save(userStatusNfo);
                    }
                }
            }
        }

        // Period types have no parent or children here; only the duplicate check applies.
        if (reportPeriodTypeId != null) {
            if (!userStatusMetaRepository.existsByUidAndReportPeriodTypeAndGuid(uid, reportPeriodTypeId, guid)) {
                userStatusMetaDto.setReportPeriodType(reportPeriodTypeId);
                userStatusMetaRepository.save(userStatusMetaDto);
            }
        }

        // Version is passed as null, so the reply covers every version of the scheme, not only the
        // one just saved.
        return new Result(0, "Успешно", buildResponseResult(uid, guid, null));
    }

    @Override
    public Result deleteStatusMeta(Long id) {
        /**
         * удаляем присланный статус
         * если TYPE_NFO - удаляем также статусы всех типов репортов этого нфо
         * если TYPE_REPORT - проверяем, есть ли еще репорты с тем же TYPE_NFO, если нет - удаляем статус нфо
         */
        UserStatusMetaDto userStatusMetaDto = userStatusMetaRepository.findById(id).orElse(null);
        if (userStatusMetaDto != null) {
            String uid = userStatusMetaDto.getUid();
            String sid = userStatusMetaDto.getSid();
            String guid = userStatusMetaDto.getGuid();
            String version = userStatusMetaDto.getVersion();

            // Deleting an nfo status first removes the user's report-type statuses under that nfo,
            // matched by uid, guid and the deleted record's version, so statuses stored under
            // other versions stay.
            if (userStatusMetaDto.getNfoType() != null) {
                NfoTypeDto nfoTypeDto = nfoTypeRepository.findById(userStatusMetaDto.getNfoType()).orElse(null);

                if (nfoTypeDto != null) {
                    List<ReportTypeDto> reportTypeDtoList = nfoTypeDto.getReportTypeDtoList();
                    List<UserStatusMetaDto> userStatusMetaDtoList = userStatusMetaRepository.findAllByUidAndGuidAndVersion(uid, guid, version);
                    for (UserStatusMetaDto userStatusMeta : userStatusMetaDtoList) {
                        for (ReportTypeDto reportTypeDto : reportTypeDtoList) {
                            if (userStatusMeta.getReportType() != null && userStatusMeta.getReportType().equals(reportTypeDto.getId())) {
                                userStatusMetaRepository.deleteById(userStatusMeta.getId());
                            }
                        }
                    }
                }
            }

            // The object's fields are still read after this delete, which is why uid, guid and
            // version were copied out first.
            userStatusMetaRepository.delete(userStatusMetaDto);

            if (userStatusMetaDto.getReportType() != null) {
                ReportTypeDto reportTypeDto = reportTypeRepository.findById(userStatusMetaDto.getReportType()).orElse(null);
                if(reportTypeDto!=null) {
                    NfoTypeDto nfoTypeDto = reportTypeDto.getNfoTypeDto();

                    List<Long> reportTypeIdList = nfoTypeDto.getReportTypeDtoList().stream().map(ReportTypeDto::getId).collect(Collectors.toList());
                    // The nfo status survives while any sibling report status remains for this uid
                    // and guid, in any version. Example: an nfo with report types 10 and 11, user
                    // holds both; deleting 10 finds 11 and returns here; deleting 11 later finds
                    // none and removes the nfo status.
                    for (Long reportTypeId : reportTypeIdList) {
                        if (userStatusMetaRepository.existsByUidAndReportTypeAndGuid(uid, reportTypeId, guid)) {
                            return new Result(0, "Успешно", buildResponseResult(uid, guid, null));
                        }
                    }
                    UserStatusMetaDto nfoStatusMeta = userStatusMetaRepository.findByUidAndNfoTypeAndGuid(uid, nfoTypeDto.getId(), guid);
                    if (nfoStatusMeta != null)
                        userStatusMetaRepository.delete(nfoStatusMeta);
                }
            }


            return new Result(0, "Успешно", buildResponseResult(uid, guid, null));
        }
        // Code 1 with no data is returned only when no record has this id.
        return new Result(1, "Статус отсутствует", null);
    }

    /**
     * Annotates the scheme tree in place: each nfo type and report type receives the matching
     * record of this user and guid. When several records match one node, the later one in the list
     * overwrites the earlier, so each node holds at most one status.
     */
    public List<SignatoriesResponseDto> buildResponseResult(String uid, String guid, String version) {
        List<UserStatusMetaDto> userStatusMetaDtoList;
        List<SignatoriesResponseDto> responseDtoList;
        if (version != null) {
            // With a version, both sides are filtered by it; without one, all records of the uid
            // and guid are matched against every nfo type.
            userStatusMetaDtoList = userStatusMetaRepository.findAllByUidAndGuidAndVersion(uid, guid, version);
            responseDtoList = reportReestrService.getSignatoriesScheme(nfoTypeRepository.findAllByVersion(version));
        } else {
            userStatusMetaDtoList = userStatusMetaRepository.findAllByUidAndGuid(uid, guid);
            responseDtoList = reportReestrService.getSignatoriesScheme(nfoTypeRepository.findAll());
        }


        for (SignatoriesResponseDto response : responseDtoList) {
            for (NfoTypeDto nfoTypeDto : response.getNfoTypeDtoList()) {
                for (UserStatusMetaDto userStatusMetaDto : userStatusMetaDtoList) {
                    // Проставляем статус пользователя соответствующему типу нфо
                    if (userStatusMetaDto.getNfoType() != null && userStatusMetaDto.getNfoType().equals(nfoTypeDto.getId())) {
                        nfoTypeDto.setUserMetaStatus(userStatusMetaDto);
                    }
                }
                for (ReportTypeDto reportTypeDto : nfoTypeDto.getReportTypeDtoList()) {
                    for (UserStatusMetaDto userStatusMetaDto : userStatusMetaDtoList) {
                        // Проставляем статус пользователя соответствующему типу репорта
                        if (userStatusMetaDto.getReportType() != null && userStatusMetaDto.getReportType().equals(reportTypeDto.getId())) {
                            reportTypeDto.setUserMetaStatus(userStatusMetaDto);
                        }
                    }
                }
            }
        }
        return responseDtoList;
    }

    /**
     * получает доступы к тех.нфо с фильтрацией по доступам текущего пользователя
     * если roles есть DELTA_RKR_ROOT то возвращает все без проверки доступов
     */
    @Override
    public Mono<Result> getStatusMetaWithAccess(String guid) {
        // Versions of the known XBRL taxonomies; groups whose version is absent from this list are
        // dropped from the reply in both branches.
        List<String> xbrlTaxVersionList = taxonomyEntryPointsController.getXbrlTaxonomyList().stream()
                .map(tax->tax.getVersion())
                .collect(Collectors.toList());

        Mono<List<SignatoriesResponseDto>> statusMetaList = userInfoService.getUser().map(currentUser -> {
            // Users with the root role skip status matching and get every nfo type, filtered only
            // by taxonomy version.
            if(currentUser.getRoles()!=null && currentUser.getRoles().contains(ConveyorUserRole.DELTA_RKR_ROOT.getRoleName())){
                List<SignatoriesResponseDto> responseDtoList = reportReestrService.getNfoTypes().stream()
                        .filter(signatoriesResponseDto -> xbrlTaxVersionList.contains(signatoriesResponseDto.getVersion()))
                        .collect(Collectors.toList());
                return responseDtoList;
            }

            // peek mutates the DTOs in place: nfo types without a status are removed, report types
            // without a status are removed inside the kept nfo types, and groups left with no nfo
            // types are dropped.
            List<SignatoriesResponseDto> statusMetaWithAccessList = buildResponseResult(currentUser.getUid(), guid, null).stream()
                    .peek(dto -> {
                        List<NfoTypeDto> filteredNfoTypeDtoList = dto.getNfoTypeDtoList().stream()
                                .filter(nfoTypeDto -> nfoTypeDto.getUserMetaStatus() != null)
                                .peek(nfoTypeDto -> {
                                    List<ReportTypeDto> filteredReportTypeDtoList = nfoTypeDto.getReportTypeDtoList().stream()
                                            .filter(reportTypeDto -> reportTypeDto.getUserMetaStatus() != null)
                                            .collect(Collectors.toList());
                                    nfoTypeDto.setReportTypeDtoList(filteredReportTypeDtoList);
                                })
                                .collect(Collectors.toList());
                        dto.setNfoTypeDtoList(filteredNfoTypeDtoList);
                    })
                    .filter(signatoriesResponseDto -> !signatoriesResponseDto.getNfoTypeDtoList().isEmpty())
                    .filter(signatoriesResponseDto -> xbrlTaxVersionList.contains(signatoriesResponseDto.getVersion()))
                    .collect(Collectors.toList());
            return statusMetaWithAccessList;
        });

        //метданные из шлюза
        Mono<ResultMetadataUpdate> fromShell = ReactiveSecurityContextHolder.getContext()
                .map(SecurityContext::getAuthentication)
                .flatMap(authentication -> WebClient.create(ConveyorApplication.shellUrl)
                        .post()
                        .uri("/update/plugin-metadata")
                        .headers(h -> securityService.authHeaders(authentication, h))
                        .body(BodyInserters.fromValue("conveyor"))
                        .retrieve()
                        .bodyToMono(ResultMetadataUpdate.class)
                );

        // Mono.zip emits only after both sources emit; if either completes empty the whole result
        // is empty, and an error from either is passed on.
        Mono<Tuple2<List<SignatoriesResponseDto>, ResultMetadataUpdate>> statusMetaWithShellMetadata = Mono.zip(statusMetaList, fromShell);

        return statusMetaWithShellMetadata.map(tuple -> {
            List<SignatoriesResponseDto> signatoriesResponseDtoList = tuple.getT1();
            for(SignatoriesResponseDto signatoriesResponseDto : signatoriesResponseDtoList){
                for (MetadataUpdateDto metadataUpdateDto : tuple.getT2().getData()){
                    // Shell versions lack the trailing part: shell metadata with version "5.3"
                    // matches a scheme group whose version is "5.3.0" and copies its description
                    // into the comments.
                    if(signatoriesResponseDto.getVersion().equals(metadataUpdateDto.getMetadataInfo().getVersion()+".0")){
                        signatoriesResponseDto.setComments(metadataUpdateDto.getMetadataInfo().getDescription());
                    }
                }
            }
            return new Result(0, "Успешно", signatoriesResponseDtoList);
        });
    }

    /**
     * не реализовано, всегда возвращает null
     */
    @Override
    public Mono<Result> getUsersWithAccess(String guid, Long nfoTypeId, Long reportTypeId, Long reportPeriodTypeId) {
        List<String> userIdList = new ArrayList<>();

        return null;
    }

    /**
     * Генерируем Excel-файл с распределением доступов (и возвращаем его в браузер)
     */
    @Override
    public ResponseEntity<Object> getExcelAccess() {

        // Converts each organization result's data into OrganizationDto inside the per-row
        // callback below.
        ObjectMapper mapper = new ObjectMapper();
        // Each call writes to its own temporary directory, keeping the same file name.
        String path;
        try {
            // A fresh temporary directory per call gives each export its own file, so concurrent
            // calls do not overwrite one another.
            path = Files.createTempDirectory("UserMetaStatuses").resolve("UserMetaStatuses.xlsx").toString();
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при сохранении Excel-файла", e);
        }

        // Collectors.toMap throws IllegalStateException if two taxonomies share a version.
        Map<String, XbrlTaxonomyInfoDto> metadataNamesFromXBRLMap =
                taxonomyEntryPointsController.getXbrlTaxonomyList().stream()
                        .collect(Collectors.toMap(XbrlTaxonomyInfoDto::getVersion,
                                xbrlTaxonomyInfoDto -> xbrlTaxonomyInfoDto));

        // C фильтрацией по версии таксономии
          List<UserStatusMetaDto> userStatusMetaDtoList =
                  userStatusMetaRepository.findAllByOrderByUidAscGuidAsc().stream()
                  .filter(userStatusMetaDto -> userStatusMetaDto.getReportType() != null)
                  .filter(userStatusMetaDto -> metadataNamesFromXBRLMap.containsKey(userStatusMetaDto.getVersion()))
                  .collect(Collectors.toList());

        // Создаем книгу и лист
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("Точки входа");

        // Заголовки
        Row headerRow = sheet.createRow(0);
        // The index of each header fixes the column that rows write into; data cells use these
        // same indexes.
        String[] columns = {"Пользователь", "Организация", "Метаданные", "Версия", "Тип УИО", "Тип документа"};

        CellStyle headerStyle = workbook.createCellStyle();
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerStyle.setFont(headerFont);

        for (int i = 0; i < columns.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(columns[i]);
            cell.setCellStyle(headerStyle);
        }

        // Заполнение данными
        int rowNum = 1;
        // Records arrive sorted by uid then guid, so rows are grouped by user; the filter above
        // keeps only records with a report type and a known version, so the map lookup below finds
        // an entry.
        for (UserStatusMetaDto item : userStatusMetaDtoList) {
            // Data rows start at 1 because row 0 holds the headers.
            Row row = sheet.createRow(rowNum++);
            row.createCell(0).setCellValue(item.getUid() != null ? item.getUid() : "");//пользователь
            Mono<Result> orgDtoListMono = organizationsService.getOrgByActualNow(item.getGuid());

            // The organization name is written only inside the callback, when the organization
            // Mono emits.
            orgDtoListMono.subscribe(result -> {
                OrganizationDto organizationDto = mapper.convertValue(result.getData(), OrganizationDto.class);
                row.createCell(1).setCellValue(organizationDto.getName());

            });

            XbrlTaxonomyInfoDto xbrlTaxonomyInfoDto = metadataNamesFromXBRLMap.get(item.getVersion());
            row.createCell(2).setCellValue(xbrlTaxonomyInfoDto.getComments() != null ? xbrlTaxonomyInfoDto.getComments() : "");//метаданные
            row.createCell(3).setCellValue(item.getVersion() != null ? item.getVersion() : "");

            // A missing report type leaves both the document type and UIO type cells empty; cells
            // 5 and 4 are placed by index, so their order of creation does not matter.
            ReportTypeDto reportTypeDto = reportTypeRepository.findById(item.getReportType()).orElse(null);
            String reportTypeName = "";
            String nfoTypeName = "";
            if(reportTypeDto!=null){
                reportTypeName = reportTypeDto.getNameRus();
                nfoTypeName = reportTypeDto.getNfoTypeDto().getNameRus();
            }
            row.createCell(5).setCellValue(reportTypeName);
            row.createCell(4).setCellValue(nfoTypeName);

        }

        // Автоматическая подгонка ширины колонок
        for (int i = 0; i < columns.length; i++) {
            // Sizing runs after all rows are filled so widths fit the data as well as the headers.
            sheet.autoSizeColumn(i);
        }
        // Write failures are wrapped in a RuntimeException; the finally block still closes the
        // workbook, and an error on close is only printed.
        try (FileOutputStream fileOut = new FileOutputStream(path)) {
            workbook.write(fileOut);
            System.out.println("Файл успешно сохранён: " + path);
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при сохранении Excel-файла", e);
        } finally {
            try {
                workbook.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The reply is built from the saved file, sent as a binary stream.
        return ExportFileTools.getFileResponseEntity(Path.of(path), MediaType.APPLICATION_OCTET_STREAM);
    }
}
