/*
 * Manages reports whose content lives in the XBRL core and whose attributes live in the key-value
 * store. Creation and import hand a file to scriptManagerService, then record the returned id
 * through ReportRegister and agreementService. Listing, lookup and deletion start from the keys
 * under the xbrl. prefix. Export, saving and transfer to the shell pull the file back out of the
 * core through exportBytes. Attachments are files under Attachments/<id>, with descriptions kept
 * in attach_desc. keys and a file count kept on the register. Blocking work runs on
 * boundedElastic. Creation, import, transfer, single export, save and delete also write a journal
 * entry.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import ru.ixravik.uc.plugin.conveyor.ConveyorApplication;
import ru.ixravik.uc.plugin.conveyor.dao.KeyValue;
import ru.ixravik.uc.plugin.conveyor.dao.ReportAgreementDto;
import ru.ixravik.uc.plugin.conveyor.dao.ReportRegister;
import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ReportAgreementRepository;
import ru.ixravik.uc.plugin.conveyor.dto.report.ReportHeaderDto;
import ru.ixravik.uc.plugin.conveyor.dto.report.ShellReportRegisterDto;
import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.model.ResultDE;
import ru.ixravik.uc.plugin.conveyor.service.logger.ActionStates;
import ru.ixravik.uc.plugin.conveyor.service.logger.ConveyorActions;
import ru.ixravik.uc.plugin.conveyor.service.logger.LoggerAPIService;
import ru.ixravik.uc.plugin.conveyor.tools.CommonTools;

/**
 * Реестр отчетов Конвейера. Отчет - документ ядра XBRL (его id), реквизиты которого хранятся в
 * KEYVALUE (ReportRegister), с согласованием, вложениями (Attachments/&lt;id&gt;) и записью в
 * реестре отчетов оболочки (/report-reestr-api).
 */
@Service
public class ReportManagerServiceImpl implements ReportManagerService {

    private static final Logger log = LoggerFactory.getLogger(ReportManagerServiceImpl.class);

    /**
     * Key prefix of a report's root entry. selectReports strips it to get the id back, so the key
     * xbrl.42 gives the id 42.
     */
    private static final String DOC_PREFIX = "xbrl.";
    /**
     * Description keys take the form attach_desc.<reportId>.<fileName>. delete removes them by the
     * prefix attach_desc.<reportId>., and the trailing dot keeps report 4 from also matching the
     * keys of report 42.
     */
    private static final String ATTACH_DESC_PREFIX = "attach_desc.";
    /**
     * Both folders are relative paths, so they resolve against the process working directory.
     */
    private static final String ATTACHMENTS_DIR = "Attachments";
    private static final String REPORTS_DIR = "reports";
    /**
     * Used when no format or year code is given, both as the core export format and as the file
     * extension.
     */
    private static final String DEFAULT_EXT = "xbrl";

    @Autowired
    KeyValueRepo keyValueRepo;
    @Autowired
    ReportAgreementRepository reportAgreementRepository;
    @Autowired
    AgreementService agreementService;
    @Autowired
    ScriptManagerService scriptManagerService;
    @Autowired
    MetadataUpdater metadataUpdater;
    @Autowired
    UserInfoService userInfoService;
    @Autowired
    SecurityService security;
    @Autowired
    LoggerAPIService loggerAPIService;

    /**
     * Writes a minimal XBRL instance that points at the header's entry point to a temp file, then
     * registers it under the current user's uid. An IOException becomes a code 1 Result rather
     * than an error signal, so the journal step still runs.
     */
    @Override
    public Mono<Result> createReport(ReportHeaderDto reportHeaderDto) {
        // The mapping does blocking file, core and database work.
        return userInfoService.getUidAndSid().map(user -> {
            try {
                Path xbrl = Files.createTempFile("conveyor_new", ".xbrl");
                Files.writeString(xbrl, emptyXbrl(reportHeaderDto.getEntryPoint()));
                Result result = register(reportHeaderDto, xbrl, user.getUid());
                // The temp file is only a carrier for the import. Once register returns, the core
                // holds the content.
                Files.deleteIfExists(xbrl);
                return result;
            } catch (IOException e) {
                log.error("Ошибка создания отчета", e);
                return new Result(1, "Ошибка создания отчета: " + e.getMessage());
            }
        }).subscribeOn(Schedulers.boundedElastic()).flatMap(r -> journal(ConveyorActions.CONVEYOR_REPORT_CREATE, r));
    }

    /**
     * Copies the upload into a temp file, pairs it with the user lookup, then moves to
     * boundedElastic through publishOn before any blocking work. Failures become code 1 results,
     * so the journal entry is still written.
     */
    @Override
    public Mono<Result> importReportPackage(ReportHeaderDto reportHeaderDto, FilePart zip) {
        return Mono.fromCallable(() -> Files.createTempFile("conveyor_import", ".tmp"))
                .flatMap(tmp -> zip.transferTo(tmp).thenReturn(tmp))
                .zipWith(userInfoService.getUidAndSid())
                .publishOn(Schedulers.boundedElastic())
                .map(t -> {
                    Path tmp = t.getT1();
                    Path xbrl = tmp;
                    try {
                        // The check ignores case, so report.ZIP is unpacked too. Any other name is
                        // imported as it is.
                        if (zip.filename().toLowerCase().endsWith(".zip")) {
                            xbrl = Files.createTempFile("conveyor_import", ".xbrl");
                            CommonTools.extractSingleEntryByExt(tmp, xbrl, "." + DEFAULT_EXT);
                        }
                        return register(reportHeaderDto, xbrl, t.getT2().getUid());
                    } catch (IOException e) {
                        log.error("Ошибка импорта отчета", e);
                        return new Result(1, "Ошибка импорта отчета: " + e.getMessage());
                    } finally {
                        FileUtils.deleteQuietly(tmp.toFile());
                        FileUtils.deleteQuietly(xbrl.toFile());
                    }
                }).flatMap(r -> journal(ConveyorActions.CONVEYOR_REPORT_IMPORT, r));
    }

    /**
     * Загружает файл XBRL в ядро и заводит отчет с полученным id в реестре и в согласовании.
     */
    private Result register(ReportHeaderDto header, Path xbrl, String userId) {
        // A missing header date defaults to today. The same date is written back into the header,
        // so the register stores exactly the date the core received.
        LocalDate date = header.getDate() != null ? header.getDate() : LocalDate.now();
        Result core = scriptManagerService.importToXbrl(xbrl.toFile(), Date.valueOf(date));
        // A null result, a non-zero code or null data all stop here before anything is stored, so
        // a rejected file leaves no register or agreement entry.
        if (core == null || core.getResultCode() != 0 || core.getData() == null) {
            return new Result(1, "Ядро XBRL не приняло отчет: " + (core == null ? null : core.getMessage()));
        }
        // The core's data, turned into text, becomes the report id used in every key, folder and
        // agreement.
        String reportId = String.valueOf(core.getData());
        header.setDate(date);
        ShellReportRegisterDto shellDto = new ShellReportRegisterDto();
        shellDto.setStatusReportEnum(ShellReportRegisterDto.STATE.CREATED);
        shellDto.setDateCreate(LocalDateTime.now());
        shellDto.setDateModif(LocalDateTime.now());
        // The display name falls back in order: Russian report type, then report type code, then
        // entry point, then the id itself. Null and empty values are skipped. With reportTypeRus
        // empty and reportType F1, the name is F1.
        shellDto.setRepName(Stream.of(header.getReportTypeRus(), header.getReportType(), header.getEntryPoint())
                .filter(s -> s != null && !s.isEmpty()).findFirst().orElse(reportId));
        shellDto.setFormCode(header.getReportType());
        shellDto.setBic(header.getOgrn());
        // The route is looked up only when a taxonomy version is present, and it is set only when
        // one is found.
        String route = header.getTaxonomyVersion() == null ? null : metadataUpdater.getPcRouteByTaxonomy(header.getTaxonomyVersion());
        if (route != null) {
            shellDto.setPcRoute(route);
        }
        // Stores the header and the shell fields under the report's keys, then opens the agreement
        // for the creating user.
        new ReportRegister(keyValueRepo, reportId).register(header, shellDto);
        agreementService.addAgreement(reportId, userId);
        log.info("Создан отчет {}", reportId);
        return new Result(0, "Отчет создан", reportId);
    }

    /**
     * An instance with only a schemaRef; a null entry point gives an empty href. The value is
     * concatenated without XML escaping, so it must not contain quotes or ampersands.
     */
    private static String emptyXbrl(String entryPoint) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\" xmlns:link=\"http://www.xbrl.org/2003/linkbase\""
                + " xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n"
                + "  <link:schemaRef xlink:type=\"simple\" xlink:href=\"" + (entryPoint == null ? "" : entryPoint) + "\"/>\n"
                + "</xbrli:xbrl>\n";
    }

    /**
     * Filters in memory over every root report. year compares the year of the header date, and
     * reports without a date never match a year. filter is a case-insensitive substring test over
     * several text fields. checkSend compares the agreement flag, which is false when there is no
     * agreement. Results are sorted newest creation first, and a missing creation date sorts last
     * because it is treated as the minimum value before reversing.
     */
    @Override
    public Mono<Result> getReportList(List<String> guids, Integer year, String filter, Boolean checkSend, Integer skip, Integer take) {
        return Mono.fromCallable(() -> {
            List<Map<String, Object>> reports = selectReports(guids).stream()
                    .filter(r -> year == null || (r.getDate() != null && r.getDate().getYear() == year))
                    .filter(r -> filter == null || filter.isBlank() || matches(r, filter))
                    .filter(r -> checkSend == null || checkSend.equals(isCheckSend(r.reportId)))
                    .sorted(Comparator.comparing((Report r) -> r.getCreateDate() == null ? LocalDateTime.MIN : r.getCreateDate()).reversed())
                    .map(Report::info)
                    .collect(Collectors.toList());
            // Paging clamps both ends. With 25 matches, skip 20 and take 10, from is 20 and to is
            // 25, so five items are returned. With skip 30, both ends are 25 and the page is
            // empty, while the total is still 25.
            int from = Math.min(skip == null ? 0 : skip, reports.size());
            int to = take == null ? reports.size() : Math.min(from + take, reports.size());
            // The page is copied out of subList so the result holds no view onto the full list.
            // reports.size() passes the count before paging.
            return (Result) new ResultDE(0, "Успешно", new ArrayList<>(reports.subList(from, to)), reports.size());
        }).subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<Result> getReport(Long reportId) {
        // The numeric id is turned into its string form before lookup, so it matches the keys
        // written by register.
        return Mono.fromCallable(() -> {
            Report report = new Report(String.valueOf(reportId));
            if (!report.isExists()) {
                return new Result(1, "Отчет не найден: " + reportId);
            }
            return new Result(0, "Успешно", report.info());
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * For the selected organizations, collects the sorted distinct non-empty values of each
     * filterable attribute. TreeSet sorts them as strings, so years are ordered lexically too.
     */
    @Override
    public Mono<Result> getReportUniqueAttributes(List<String> guids) {
        return Mono.fromCallable(() -> {
            List<Report> reports = selectReports(guids);
            Map<String, Object> attributes = new LinkedHashMap<>();
            attributes.put("years", distinct(reports, r -> r.getDate() == null ? null : String.valueOf(r.getDate().getYear())));
            attributes.put("companies", distinct(reports, ReportRegister::getCompany));
            attributes.put("nfoTypes", distinct(reports, ReportRegister::getNfoRus));
            attributes.put("reportTypes", distinct(reports, ReportRegister::getReportRus));
            attributes.put("periodTypes", distinct(reports, ReportRegister::getPeriodRus));
            attributes.put("taxonomies", distinct(reports, ReportRegister::getTaxonomy));
            return new Result(0, "Успешно", attributes);
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Выгружает отчет из ядра и размещает его в реестре отчетов оболочки: новый отчет - POST
     * /report-reestr-api/add, ранее переданный - PUT /report-reestr-api/{id}.
     */
    @Override
    public Mono<Result> sendReportToShell(String reportId, String yearCode) {
        // A null or empty yearCode exports as xbrl. Any other value is used both as the core
        // export format and as the file extension.
        String ext = yearCode == null || yearCode.isEmpty() ? DEFAULT_EXT : yearCode;
        // The blocking part returns the report, the dto and the file bytes packed in an Object
        // array inside an Optional. An empty Optional means the report was not found.
        return Mono.fromCallable(() -> {
            Report report = new Report(reportId);
            if (!report.isExists()) {
                return Optional.<Object[]>empty();
            }
            byte[] file = exportBytes(reportId, ext);
            ShellReportRegisterDto dto = report.buildShellReportRegisterDto();
            // The dto is built from stored fields, then marked FORMED and given the current
            // agreement state and visa list before it is sent.
            dto.setStatusReportEnum(ShellReportRegisterDto.STATE.FORMED);
            dto.setDateModif(LocalDateTime.now());
            dto.setRepAgreementStateId(agreementService.getShellRepAgreementState(reportId).getId());
            dto.setRepAgreements(agreementService.getShellRepAgreementDtoList(reportId));
            return Optional.of(new Object[]{report, dto, file});
        }).subscribeOn(Schedulers.boundedElastic()).flatMap(found -> {
            if (found.isEmpty()) {
                return Mono.just(new Result(1, "Отчет не найден: " + reportId));
            }
            Report report = (Report) found.get()[0];
            ShellReportRegisterDto dto = (ShellReportRegisterDto) found.get()[1];
            MultipartBodyBuilder body = new MultipartBodyBuilder();
            body.part("report", dto, MediaType.APPLICATION_JSON);
            body.part("file", new org.springframework.core.io.ByteArrayResource((byte[]) found.get()[2]))
                    .filename(reportId + "." + ext);
            // No stored shell id means a first transfer, which POSTs to add. Otherwise the request
            // PUTs to the path of the existing id.
            return toShell(dto.getId() == null ? "/report-reestr-api/add" : "/report-reestr-api/" + dto.getId(),
                    dto.getId() == null, body)
                    .publishOn(Schedulers.boundedElastic())
                    .map(shellId -> {
                        // Storing the id returned by the shell sends the next transfer of this
                        // report down the PUT path.
                        report.setShellId(shellId);
                        report.setShellState(ShellReportRegisterDto.STATE.FORMED.name());
                        report.setModifDate(dto.getDateModif());
                        report.save();
                        return new Result(0, "Отчет передан в оболочку", shellId);
                    });
        }).onErrorResume(e -> {
            log.error("Ошибка передачи отчета {} в оболочку", reportId, e);
            return Mono.just(new Result(1, "Ошибка передачи отчета в оболочку: " + e.getMessage()));
        }).flatMap(r -> journal(ConveyorActions.CONVEYOR_REPORT_TO_DELTA, r));
    }

    /**
     * Authentication is optional. With an empty security context the request is still sent, just
     * without auth headers. A new WebClient is built for each call. The reply is read as JSON: a
     * bare number is taken as the id, otherwise its id field, and asLong yields 0 when that field
     * is missing or not numeric.
     */
    private Mono<Long> toShell(String path, boolean create, MultipartBodyBuilder body) {
        return security.getAuthentication().map(Optional::of).defaultIfEmpty(Optional.empty())
                .flatMap(auth -> (create ? WebClient.create(ConveyorApplication.shellUrl).post()
                        : WebClient.create(ConveyorApplication.shellUrl).put())
                        .uri(path)
                        .headers(h -> auth.ifPresent(a -> security.authHeaders(a, h)))
                        .contentType(MediaType.MULTIPART_FORM_DATA)
                        .body(BodyInserters.fromMultipartData(body.build()))
                        .retrieve()
                        .bodyToMono(com.fasterxml.jackson.databind.JsonNode.class)
                        .map(r -> r.isNumber() ? r.asLong() : r.path("id").asLong()));
    }

    /**
     * A missing report gives a 404 with a text body, and any export failure gives a 400 carrying
     * the exception message. The journal marks success by whether the status is 2xx.
     */
    @Override
    public Mono<ResponseEntity<Flux<DataBuffer>>> exportSingleReport(String reportId, String creationFormat) throws IOException, JAXBException {
        return Mono.fromCallable(() -> {
            if (!new ReportRegister(keyValueRepo, reportId).isExists()) {
                return failure(HttpStatus.NOT_FOUND, "Отчет не найден: " + reportId);
            }
            // The download name uses the requested format as its extension, for example 12.xbrl.
            return fileResponse(reportId + "." + creationFormat, exportBytes(reportId, creationFormat));
        }).subscribeOn(Schedulers.boundedElastic())
                .onErrorResume(e -> Mono.just(failure(HttpStatus.BAD_REQUEST, e.getMessage())))
                .flatMap(r -> journal(ConveyorActions.CONVEYOR_REPORT_EXPORT, new Result(r.getStatusCode().is2xxSuccessful() ? 0 : 1,
                        "Экспорт отчета " + reportId)).thenReturn(r));
    }

    /**
     * Builds a zip in memory with one entry per id, named <id>.<format>. A failure on any report
     * turns the whole response into a 400. A repeated id makes ZipOutputStream throw on the
     * duplicate entry name.
     */
    @Override
    public Mono<ResponseEntity<Flux<DataBuffer>>> exportReportList(List<String> listIdReports, String format) throws IOException, JAXBException {
        return Mono.fromCallable(() -> {
            ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
            // try-with-resources finishes the zip before toByteArray. Reading the bytes inside the
            // block would miss the closing directory of the archive.
            try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
                for (String reportId : listIdReports) {
                    zip.putNextEntry(new ZipEntry(reportId + "." + format));
                    zip.write(exportBytes(reportId, format));
                    zip.closeEntry();
                }
            }
            return fileResponse("reports.zip", zipBytes.toByteArray());
        }).subscribeOn(Schedulers.boundedElastic())
                .onErrorResume(e -> Mono.just(failure(HttpStatus.BAD_REQUEST, e.getMessage())));
    }

    /**
     * Сохраняет выгрузку отчета из ядра в reports/&lt;id&gt;/&lt;id&gt;.xbrl.
     */
    @Override
    public Mono<Result> saveSingleReport(String reportId) throws IOException, JAXBException {
        return Mono.fromCallable(() -> {
            Report report = new Report(reportId);
            if (!report.isExists()) {
                return new Result(1, "Отчет не найден: " + reportId);
            }
            // Relative to the working directory: report 7 is written to reports/7/7.xbrl.
            // Files.write overwrites an existing file.
            Path file = Path.of(REPORTS_DIR, reportId, reportId + "." + DEFAULT_EXT);
            Files.createDirectories(file.getParent());
            Files.write(file, exportBytes(reportId, DEFAULT_EXT));
            // Only the modification date changes in the register, and save writes it back.
            report.setModifDate(LocalDateTime.now());
            report.save();
            return new Result(0, "Отчет сохранен", file.toString());
        }).subscribeOn(Schedulers.boundedElastic())
                .onErrorResume(e -> Mono.just(new Result(1, "Ошибка сохранения отчета: " + e.getMessage())))
                .flatMap(r -> journal(ConveyorActions.CONVEYOR_REPORT_SAVE, r));
    }

    @Override
    public Mono<Result> deleteReport(String reportId) {
        return Mono.fromCallable(() -> delete(reportId))
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(r -> journal(ConveyorActions.CONVEYOR_REPORT_DELETE, r));
    }

    /**
     * Each id is deleted on its own, and earlier deletions are not undone. For ids 1, 2 and 3 with
     * 2 missing, 1 and 3 are deleted and the result is code 1 with a list holding 2.
     */
    @Override
    public Mono<Result> deleteReportList(List<String> reportIds) {
        return Mono.fromCallable(() -> {
            List<String> notFound = reportIds.stream().filter(id -> delete(id).getResultCode() != 0).collect(Collectors.toList());
            return notFound.isEmpty() ? new Result(0, "Отчеты удалены")
                    : new Result(1, "Отчеты не найдены: " + notFound, notFound);
        }).subscribeOn(Schedulers.boundedElastic())
                .flatMap(r -> journal(ConveyorActions.CONVEYOR_REPORT_DELETE, r));
    }

    /**
     * Removes the root key with its children, every description key, the visas, the agreement,
     * then the attachment and saved-export folders. deleteQuietly ignores folders that do not
     * exist.
     */
    private Result delete(String reportId) {
        if (!new ReportRegister(keyValueRepo, reportId).isExists()) {
            return new Result(1, "Отчет не найден: " + reportId);
        }
        keyValueRepo.deleteByKeyWithChilds(DOC_PREFIX + reportId);
        keyValueRepo.deleteByKeyPrefix(ATTACH_DESC_PREFIX + reportId + ".");
        agreementService.deleteAllVisaByIdDoc(reportId);
        agreementService.deleteAgreementByIdDoc(reportId);
        FileUtils.deleteQuietly(Path.of(ATTACHMENTS_DIR, reportId).toFile());
        FileUtils.deleteQuietly(Path.of(REPORTS_DIR, reportId).toFile());
        log.info("Удален отчет {}", reportId);
        return new Result(0, "Отчет удален", reportId);
    }

    /**
     * The existence check runs on boundedElastic. The file is written into the report folder, a
     * description is saved only when attach is not null, and the count is then recomputed from the
     * folder.
     */
    @Override
    public Mono<Result> attachFile(String reportId, FilePart file, String attach) {
        Path dir = Path.of(ATTACHMENTS_DIR, reportId);
        // getFileName keeps only the last segment of the client-supplied name, so a/b/c.pdf is
        // stored as c.pdf.
        String name = Path.of(file.filename()).getFileName().toString();
        return Mono.fromCallable(() -> new ReportRegister(keyValueRepo, reportId).isExists())
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(exists -> {
                    if (!exists) {
                        return Mono.just(new Result(1, "Отчет не найден: " + reportId));
                    }
                    return Mono.fromCallable(() -> Files.createDirectories(dir))
                            .flatMap(d -> file.transferTo(d.resolve(name)))
                            .then(Mono.fromCallable(() -> {
                                if (attach != null) {
                                    saveAttachDesc(reportId, name, attach);
                                }
                                updateAttachCount(reportId);
                                return new Result(0, "Файл приложен", name);
                            }).subscribeOn(Schedulers.boundedElastic()));
                });
    }

    /**
     * Requires the attachment file to exist in the report folder, then replaces any earlier
     * description through saveAttachDesc.
     */
    @Override
    public Mono<Result> addAttachDesc(String reportId, String attachmentId, String desc) {
        return Mono.fromCallable(() -> {
            if (!Files.exists(Path.of(ATTACHMENTS_DIR, reportId, attachmentId))) {
                return new Result(1, "Вложение не найдено: " + attachmentId);
            }
            saveAttachDesc(reportId, attachmentId, desc);
            return new Result(0, "Описание сохранено");
        }).subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<Result> getAttachmentList(String reportId) {
        return Mono.fromCallable(() -> new Result(0, "Успешно", attachments(reportId)))
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Only the file-name part of attachmentId is used to find the file. A missing file returns
     * code 1 before any key is touched. On success the description key and the count are updated
     * and the remaining attachments are returned.
     */
    @Override
    public Mono<Result> deleteAttachment(String reportId, String attachmentId) {
        return Mono.fromCallable(() -> {
            Path file = Path.of(ATTACHMENTS_DIR, reportId).resolve(Path.of(attachmentId).getFileName());
            if (!Files.deleteIfExists(file)) {
                return new Result(1, "Вложение не найдено: " + attachmentId);
            }
            keyValueRepo.deleteByKey(ATTACH_DESC_PREFIX + reportId + "." + attachmentId);
            updateAttachCount(reportId);
            return new Result(0, "Вложение удалено", attachments(reportId));
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Lists regular files only, sorted by path, and skips subfolders. Each item holds the name,
     * the size in bytes and the description, which is an empty string when no key exists. A
     * missing folder gives an empty list.
     */
    private List<Map<String, Object>> attachments(String reportId) throws IOException {
        Path dir = Path.of(ATTACHMENTS_DIR, reportId);
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        // The directory stream is closed by try-with-resources once the list is collected.
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).sorted().map(f -> {
                Map<String, Object> item = new LinkedHashMap<>();
                String name = f.getFileName().toString();
                item.put("name", name);
                item.put("size", f.toFile().length());
                item.put("description", keyValueRepo.selectByKeys(ATTACH_DESC_PREFIX + reportId + "." + name).stream()
                        .map(KeyValue::getStringVal).findFirst().orElse(""));
                return item;
            }).collect(Collectors.toList());
        }
    }

    /**
     * Deleting first means the key holds only the new description, rather than relying on save to
     * overwrite it.
     */
    private void saveAttachDesc(String reportId, String name, String desc) {
        String key = ATTACH_DESC_PREFIX + reportId + "." + name;
        keyValueRepo.deleteByKey(key);
        keyValueRepo.save(KeyValue.createStringKeyValue(key, desc));
    }

    /**
     * Counts the files now in the folder instead of adding or subtracting one, so every call
     * leaves the same count for the same folder.
     */
    private void updateAttachCount(String reportId) throws IOException {
        ReportRegister report = new ReportRegister(keyValueRepo, reportId);
        report.setAttachDoc((long) attachments(reportId).size());
        report.save();
    }

    /**
     * A null result or a non-zero code becomes an IOException. The data is read as an InputStream,
     * loaded fully into memory and closed.
     */
    private byte[] exportBytes(String reportId, String ext) throws Exception {
        Result result = scriptManagerService.exportFromXbrl(reportId, ext);
        if (result == null || result.getResultCode() != 0) {
            throw new IOException("Ядро XBRL не выгрузило отчет " + reportId + ": " + (result == null ? null : result.getMessage()));
        }
        try (InputStream is = (InputStream) result.getData()) {
            return is.readAllBytes();
        }
    }

    /**
     * The Content-Disposition file name is encoded as UTF-8, so non-ASCII names survive. The body
     * is one buffer that wraps the byte array.
     */
    private static ResponseEntity<Flux<DataBuffer>> fileResponse(String fileName, byte[] bytes) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentDisposition(ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build());
        return ResponseEntity.ok().headers(headers).contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(Flux.just(DefaultDataBufferFactory.sharedInstance.wrap(bytes)));
    }

    /**
     * String.valueOf turns a null message into the text null, so an exception without a message
     * still produces a body.
     */
    private static ResponseEntity<Flux<DataBuffer>> failure(HttpStatus status, String message) {
        return ResponseEntity.status(status).contentType(MediaType.TEXT_PLAIN)
                .body(Flux.just(DefaultDataBufferFactory.sharedInstance.wrap(String.valueOf(message).getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Records the action as EXECUTED for code 0 and as ACTION_ERROR otherwise. A journaling
     * failure is swallowed, so the caller still receives the original result.
     */
    private Mono<Result> journal(ConveyorActions action, Result result) {
        return loggerAPIService.singleOperationReactive(action, result.getMessage(),
                        (result.getResultCode() == 0 ? ActionStates.EXECUTED : ActionStates.ACTION_ERROR).Id())
                .onErrorResume(e -> Mono.empty())
                .thenReturn(result);
    }

    /**
     * Only rows with a null or zero parent are report roots. Child keys under the same prefix are
     * skipped. A null or empty guids list means every organization.
     */
    private List<Report> selectReports(List<String> guids) {
        return keyValueRepo.selectByKeyPrefix(DOC_PREFIX).stream()
                .filter(kv -> kv.getParentId() == null || kv.getParentId() == 0)
                .map(kv -> new Report(kv.getKey().substring(DOC_PREFIX.length())))
                .filter(r -> guids == null || guids.isEmpty() || guids.contains(r.getOrganizationGuid()))
                .collect(Collectors.toList());
    }

    /**
     * Case-insensitive substring test over the id, company, Russian type names, description and
     * entry point. The filter bal matches the company Balance.
     */
    private static boolean matches(Report r, String filter) {
        String f = filter.toLowerCase();
        return Stream.of(r.reportId, r.getCompany(), r.getNfoRus(), r.getReportRus(), r.getPeriodRus(), r.getDescription(), r.getEntryPoint())
                .anyMatch(s -> s != null && s.toLowerCase().contains(f));
    }

    /**
     * Returns false when the document has no agreement row.
     */
    private boolean isCheckSend(String reportId) {
        return reportAgreementRepository.findByIdDoc(reportId).map(ReportAgreementDto::isCheckSend).orElse(false);
    }

    /**
     * Drops null and empty values and sorts the rest in a TreeSet, so each value appears once in
     * string order.
     */
    private static List<String> distinct(List<Report> reports, java.util.function.Function<Report, String> attribute) {
        return new ArrayList<>(reports.stream().map(attribute).filter(s -> s != null && !s.isEmpty())
                .collect(Collectors.toCollection(TreeSet::new)));
    }

    /**
     * Отчет реестра с его id.
     */
    private class Report extends ReportRegister {
        final String reportId;

        /**
         * A non-static inner class so that it can pass the outer keyValueRepo to ReportRegister.
         * The id is kept for filtering, matching and info.
         */
        Report(String reportId) {
            super(keyValueRepo, reportId);
            this.reportId = reportId;
        }

        /**
         * Builds the map returned by getReport and getReportList: id, header, shell dto, both
         * dates and the current agreement state, in that order.
         */
        Map<String, Object> info() {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", reportId);
            info.put("header", buildReportHeaderDto());
            info.put("shellReport", buildShellReportRegisterDto());
            info.put("createDate", getCreateDate());
            info.put("modifDate", getModifDate());
            info.put("agreementState", agreementService.getShellRepAgreementState(reportId));
            return info;
        }
    }
}
