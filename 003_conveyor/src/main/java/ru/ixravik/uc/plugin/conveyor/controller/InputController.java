/*
 * Exposes HTTP endpoints under /input that convert uploaded XML reports to XBRL and back, and that
 * move reports and metadata packages to and from the XBRL core. Upload endpoints read each
 * FilePart into an InputStream through FileUploadService, run one ReportXmlConverter call and
 * return the bytes as an attachment. The core-facing endpoints hand those bytes to
 * ReportController as an in-memory multipart file, or fetch bytes from it first. The NoMapping
 * variants and the core endpoints share one mappings directory, resolved when the controller is
 * constructed, so startup fails if it cannot be found.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import feign.FeignException;

import io.swagger.v3.oas.annotations.Operation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import ru.ixravik.uc.plugin.conveyor.exception.MappingPathNotFound;
import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.service.FileUploadService;
import ru.ixravik.uc.plugin.conveyor.service.MappingsUtils;
import ru.ixravik.uc.plugin.conveyor.service.PluginService;
import ru.ixravik.uc.plugin.conveyor.service.ReportValidationService;
import ru.ixravik.uc.plugin.conveyor.service.VersionsService;
import ru.ixravik.xbrl.lib.ReportXmlConverter;
import ru.ixravik.xbrl.lib.exception.XmlXbrlConverterException;

@RestController
@RequestMapping("/input")
public class InputController {
    private final static Logger log = LoggerFactory.getLogger(InputController.class);
    /**
     * Initialized before the constructor body runs; buildMappingsPath throws MappingPathNotFound
     * when no mappings directory exists, so the controller bean cannot be created without one.
     */
    private final String MAPPINGS_PATH = buildMappingsPath();

    /**
     * Set through the only constructor and used for all report exchange with the core; the other
     * services are field-injected after construction.
     */
    private final ReportController reportController;
    @Autowired
    private MappingsUtils mappingsUtils;

    @Autowired
    FileUploadService uploadService;
    @Autowired
    PluginService pluginService;

    @Autowired
    ReportValidationService reportValidationService;
    @Autowired
    VersionsService versionsService;

    Path filePath;

    @PostMapping(value = "/toXBRL", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE}, produces = {
            MediaType.APPLICATION_XML_VALUE})
    @Operation(description = "Маппинг XML в XBRL отчет")
    public ResponseEntity<?> toXbrl(final @RequestPart(name = "file") FilePart file,
                                    final @RequestParam String jsonMapping) throws IOException, XmlXbrlConverterException {
        // The converter receives a JSON mapping from the request, and the cast expects its result
        // to be a ByteArrayOutputStream. The response reuses the upload's file name, so converting
        // report.xml returns an attachment named report.xml.
        try (InputStream is = uploadService.getInputStreamFromFluxDataBuffer(file.content())) {
            ByteArrayOutputStream out = (ByteArrayOutputStream) ReportXmlConverter.toXbrl(is, jsonMapping);
            return ResponseEntity.status(HttpStatus.OK).header(HttpHeaders.CONTENT_DISPOSITION,
                    "attachment; filename=\"" + file.filename() + "\"").body(out.toByteArray());
        }
    }

    @PostMapping(value = "/fromXBRL", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE}, produces = {
            MediaType.APPLICATION_XML_VALUE})
    @Operation(description = "Маппинг отчета XBRL в XML")
    public ResponseEntity<?> fromXbrl(final @RequestPart(name = "file") FilePart file, final @RequestParam String jsonMapping) throws Exception {
        // Unlike toXbrl, the converter result here is copied into a local buffer with transferTo,
        // and the try block closes the upload stream before the response is built.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = uploadService.getInputStreamFromFluxDataBuffer(file.content())) {
            ReportXmlConverter.fromXbrl(is, jsonMapping, "GUID_DUMMY").transferTo(out);
        }
        return ResponseEntity.status(HttpStatus.OK).header(HttpHeaders.CONTENT_DISPOSITION,
                "attachment; filename=\"" + file.filename() + "\"").body(out.toByteArray());
    }

    @PostMapping(value = "/toXBRLWithNoMapping", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE}, produces = {
            MediaType.APPLICATION_XML_VALUE})
    @Operation(description = "Маппинг XML в XBRL отчет")
    public ResponseEntity<?> toXbrlWithNoMapping(final @RequestPart(name = "file") FilePart file) throws Exception {
        try (InputStream is = uploadService.getInputStreamFromFluxDataBuffer(file.content())) {
            // Mappings come from the MAPPINGS_PATH directory instead of a JSON string in the
            // request.
            ByteArrayOutputStream out = (ByteArrayOutputStream) ReportXmlConverter.toXbrlWithNoMapping(is, MAPPINGS_PATH);
            return ResponseEntity.status(HttpStatus.OK).header(HttpHeaders.CONTENT_DISPOSITION,
                    "attachment; filename=\"" + file.filename() + "\"").body(out.toByteArray());
        }
    }


    @PostMapping(value = "/fromXBRLWithNoMapping", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE}, produces = {
            MediaType.APPLICATION_XML_VALUE})
    @Operation(description = "Маппинг отчета XBRL в XML")
    public ResponseEntity<?> fromXbrlWithNoMapping(final @RequestPart(name = "file") FilePart file) throws Exception {

        try (InputStream is = uploadService.getInputStreamFromFluxDataBuffer(file.content())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ReportXmlConverter.fromXbrlWithNoMapping(is, MAPPINGS_PATH, "GUID_DUMMY").transferTo(out);
            return ResponseEntity.status(HttpStatus.OK).header(HttpHeaders.CONTENT_DISPOSITION,
                    "attachment; filename=\"" + file.filename() + "\"").body(out.toByteArray());
        }
    }

    @PostMapping(value = "/toXbrlThenToCore", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    @Operation(description = "Обработка отчета для \u0421# ядра")
    public ResponseEntity<?> toXbrlThenToCore(
            final @RequestPart(name = "dateStart") String dateStart,
            final @RequestPart(name = "dateEnd") String dateEnd,
            final @RequestPart(name = "report") FilePart file) throws Exception {
        try (InputStream is = uploadService.getInputStreamFromFluxDataBuffer(file.content())) {
            ByteArrayOutputStream out = (ByteArrayOutputStream) ReportXmlConverter.toXbrlWithNoMapping(is, MAPPINGS_PATH);
            // Wraps the converted XBRL as a multipart file whose name and original file name are
            // both the upload's name, with content type text/xml, so it can be passed to
            // ReportController like a real upload.
            MockMultipartFile multipartFile = new MockMultipartFile(file.filename(), file.filename(), "text/xml", out.toByteArray());

            // Logs the whole converted document decoded as UTF-8, so the log entry grows with the
            // report size.
            log.info(new String(multipartFile.getBytes(), StandardCharsets.UTF_8));

            // dateEnd is forwarded both as refPeriodEnd in the parameter map and as the third
            // upload argument; the first two arguments are empty strings.
            Map<String, String> parameters = new HashMap<>();
            parameters.put("refPeriodEnd", dateEnd);
            try {
                String okResponse = reportController.upload("", "", dateEnd, parameters, multipartFile);
                return new ResponseEntity(okResponse, HttpStatus.OK);
            } catch (FeignException e) {
                return new ResponseEntity(e.getLocalizedMessage(), HttpStatus.I_AM_A_TEAPOT);
            }
        }
    }

    @GetMapping(value = "/fromCoreThenToXml", produces = {MediaType.MULTIPART_FORM_DATA_VALUE})
    @Operation(description = "Конвертация отчета из C# ядра в XML")
    public ResponseEntity<?> fromCoreThenToXml(
            final @RequestParam(name = "reportId") String reportId) throws Exception {

        // получаем отчет по id из C# ядра
        byte[] res = reportController.getXmlXbrlFile(reportId);

        // The whole report from the core is held in memory as res and converted through a
        // ByteArrayInputStream using the shared mappings directory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // преобразуем XBRL в XML, результат пишем в out
        ReportXmlConverter.fromXbrlWithNoMapping(
                new ByteArrayInputStream(res),
                MAPPINGS_PATH, "GUID_DUMMY").transferTo(out);

        // отдаем результат как вложение
        HttpHeaders headers = new HttpHeaders();
        // For reportId 42 this yields attachment; name="42"; filename="42.xml", so the download
        // name comes from the id rather than from any stored file name.
        headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; name=\"" + reportId + "\"; filename=\"" + reportId + ".xml\"");
        return ResponseEntity
                .status(HttpStatus.OK)
                .headers(headers)
                .body(out.toByteArray());
    }

    @PostMapping("/toXbrlThenImportToCore")
    @Operation(description = "Конвертация в XBRL с импортом в ядро C#")
    public ResponseEntity<?> toXbrlThenImportToCore(
            final @RequestPart("reportId") String reportId,
            final @RequestPart(name = "report") FilePart file) throws Exception {
        try (InputStream is = uploadService.getInputStreamFromFluxDataBuffer(file.content())) {
            ByteArrayOutputStream out = (ByteArrayOutputStream) ReportXmlConverter.toXbrlWithNoMapping(is, MAPPINGS_PATH);
            MockMultipartFile multipartFile = new MockMultipartFile(file.filename(), file.filename(), "text/xml", out.toByteArray());
            // The converted XBRL goes to documentImport with the caller's reportId and three true
            // flags, and the ResponseEntity from the core is returned to the client as is.
            return reportController.documentImport(reportId, true, true, true, multipartFile);
        }
    }

    @GetMapping("/entryPoints")
    @Operation(description = "Имеющиеся точки входа у маппингов")
    public Set<String> getEntryPoints(final @RequestParam(name = "includeHttpPrefix", required = false) boolean includeHttpPrefix) {
        // An absent includeHttpPrefix arrives as false because the parameter is an optional
        // primitive; the entry points are read from the shared mappings directory.
        return mappingsUtils.extractEntryPoints(MAPPINGS_PATH, includeHttpPrefix);
    }

    /**
     * Resolves the classpath resource mappings to a file-system path. A missing resource, which
     * makes requireNonNull throw, and a URI that cannot become a Path both fall back to
     * resources/mappings.
     */
    private String buildMappingsPath() {
        Path path;
        try {
            path = Paths.get(Objects
                    .requireNonNull(getClass().getClassLoader().getResource("mappings"))
                    .toURI());
        } catch (Exception e) {
            // ресурс недоступен как каталог, берем путь относительно рабочего каталога
            path = Path.of("resources", "mappings");
        }
        // The returned string may be relative, as with resources/mappings, and is then resolved
        // against the process working directory wherever it is used as a path.
        if (Files.isDirectory(path)) {
            return path.toString();
        } else {
            throw new MappingPathNotFound("Убедитесь, что путь до файлов маппинга такой: " + path);
        }
    }

    @PostMapping("/loadmeta")
    @Operation(description = "Загрузка в XBRL-ядро пакета метаданных с таксономией")
    public Mono<Result> toXbrlMeta(
            final @RequestPart(name = "file") Flux<FilePart> file) throws Exception {
        // The temporary directory is created as soon as the method is called, before any part is
        // read, and is removed by the doFinally below.
        var tmp = Files.createTempDirectory("conveyor_meta_download");
        // файлы сохраняются во временный каталог, в ядро загружается первый из них
        return file.flatMap(f -> {
                    // берем только имя файла, без каталогов
                    String name = Path.of(f.filename()).getFileName().toString();
                    // transferTo writes the part to disk, and thenReturn emits the saved name once
                    // writing completes. flatMap runs transfers concurrently, so names arrive in
                    // completion order, and the first loaded file is the first whose write
                    // finished, not necessarily the first part sent.
                    return f.transferTo(Path.of(tmp.toString(), name)).thenReturn(name);
                })
                // loadMetaToXbrl waits for the core with block(), which the upload's own thread may not allow
                .publishOn(Schedulers.boundedElastic())
                .map((r) -> {
                    // Each saved file is handed to the plugin service by its path under tmp.
                    // next() keeps the first Result and cancels the rest of the stream, and with
                    // no parts the Mono completes empty. Any error while saving or loading becomes
                    // Result(1, "Error: " + message) instead of an error signal.
                    Result res = pluginService.loadMetaToXbrl(Path.of(tmp.toString(), r).toFile());
                    log.info("Загружен файл {}", r);
                    return res;
                })
                .next()
                .onErrorResume(e -> Mono.just(new Result(1, "Error: " + e.getMessage())))
                .doFinally(s -> {
                    try {
                        // Runs on completion, error or cancellation alike, so the directory and
                        // the saved files are deleted even when the client disconnects; a failed
                        // delete is logged, not propagated.
                        FileSystemUtils.deleteRecursively(tmp);
                    } catch (IOException e) {
                        log.warn("Не удалось удалить временный каталог {}", tmp, e);
                    }
                });
    }

    @GetMapping("/ValidateById")
    @Operation(description = "Валидация отчёта")
    public String reportValidation(final @RequestParam("reportId") String reportId) {
        // The validation endpoints return the service's string unchanged, keyed by reportId.
        return reportValidationService.reportValidate(reportId);
    }

    @GetMapping("/getValidationResult")
    @Operation(description = "Получение результатов валидации")
    public String getValidationResult(final @RequestParam("reportId") String reportId) {
        return reportValidationService.getValidationResult(reportId);
    }

    @GetMapping("/getValidationInfo")
    @Operation(description = "Получение информации о валидации")
    public String getValidationInfo(final @RequestParam("reportId") String reportId) {
        return reportValidationService.getValidationInfo(reportId);
    }

    @GetMapping("/getInfoAboutConveyor")
    @Operation(description = "Получение информации о расширении Конвейер")
    public Map<String, String> getInfoAboutConveyor() {
        // The core and vkord versions are fetched before the map is built, and any exception from
        // the versions service propagates as is. The HashMap gives the JSON response no fixed key
        // order.
        var core = versionsService.getCoreVersion();
        var vkord = versionsService.getVkordVersion();

        Map<String, String> map = new HashMap<>();

        map.put("Версия Конвейера", versionsService.getConveyorVersion());
        map.put("Версия XBRL-ядра", core);
        map.put("Версия ВКОРД", vkord);

        return map;
    }

    @GetMapping("/unloadUserManual")
    @Operation(description = "Скачать руководство пользователя")
    public ResponseEntity<Object> unloadUserManual() {
        // The response, including its status and headers, is built entirely by VersionsService.
        return versionsService.unloadUserManual();
    }

    /**
     * Spring uses this sole constructor for injection; the MAPPINGS_PATH initializer has already
     * run when its body executes.
     */
    public InputController(final ReportController reportController) {
        this.reportController = reportController;
    }
}
