/*
 * Turns uploaded Excel workbooks into XBRL and report data back into Excel over REST. Both import
 * endpoints run ExcelAPIService.ImportExcel into an in-memory buffer. The workbook converter calls
 * back into the client service's getStructureTablesWithUT. /import then sends the buffer to the
 * client service, either as a new report or into an existing one. /getXBRLFromExcel returns the
 * buffer as a download. /export opens the report's sections through the same client service and
 * renders them to xlsx. The client service is picked once at startup by the qualifier held in
 * connectionMode. Errors from the two import endpoints go through handleException.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.FeignException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.crypto.dsig.TransformException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.descartes.xbrl.libs.excel.api.ExcelAPIService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Import.dto.UnidataTemplatesTableGetterParams;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.SectionHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services.XbrlClientService;

@Slf4j
@RestController
@RequestMapping(path = {"/vkord/api/excel/", "/api/excel"}, produces = "application/hal+json")
@Tag(name = "ExcelController", description = "Контроллер для работы с Excel")
public class ExcelController {

    // Qualifier used to choose the XbrlClientService implementation. The setter below reads it, so
    // it must already be injected when that setter runs.
    @Value("${vkord.connection-mode}")
    private String connectionMode;
    // Shared by every endpoint. It stays null until setXbrlClientService has run.
    private XbrlClientService xbrlGatewayService;

    @Autowired
    private void setXbrlClientService(ApplicationContext context) {
        // Looks up the XbrlClientService bean whose qualifier or bean name equals connectionMode.
        // If no bean matches, the lookup throws and the controller cannot be created.
        xbrlGatewayService = BeanFactoryAnnotationUtils.qualifiedBeanOfType(context.getAutowireCapableBeanFactory(), XbrlClientService.class, connectionMode);
    }

    // ИМПОРТ из Excel в XBRL
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Excel файл импортирован"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "не найден"),
            @ApiResponse(responseCode = "418", description = "Ошибка контроллера"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @Operation(
            summary = "Импорт из Excel файла",
            description = "Импорт данных из Excel, сохранение в XBRL, загрузка отчета в ядро",
            tags = "ExcelController"
    )
    @PostMapping(value = "/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> importExcel(
            @Parameter(description = "файл импорта в формате xlsx", required = false) @RequestParam(value = "reportId", required = false) String reportId,
            @Parameter(description = "файл импорта в формате xlsx", required = true) @RequestPart("file") MultipartFile excelFile,
            @Parameter(description = "Создать новый отчёт", schema = @Schema(type = "boolean", defaultValue = "false", allowableValues = { "true", "false" })) @RequestPart("createNewDocument") String createNewDocumentStr,
            @Parameter(description = "Перезаписывать имеющиеся данные или только заполнять пустующие", schema = @Schema(type = "boolean", defaultValue = "false", allowableValues = { "true", "false" })) @RequestPart("rewriteData") String rewriteDataStr
    ) throws Exception {
        // Every failure is routed to handleException, including a bad date, a conversion error or
        // a Feign call error.
        try {
            // Only the exact lowercase string "true" enables a flag; "True", "1" or any other
            // value count as false.
            boolean createNewDocument = "true".equals(createNewDocumentStr);
            boolean rewriteData = "true".equals(rewriteDataStr);

            // Receives the XBRL produced from the workbook. It is read twice: once for its size in
            // the log and once as the upload body.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The converter reads the xlsx stream and fetches structure tables through the passed
            // method reference. It writes XBRL into baos and returns parameters that include the
            // report period end.
            UnidataTemplatesTableGetterParams params = ExcelAPIService.ImportExcel(excelFile.getInputStream(), xbrlGatewayService::getStructureTablesWithUT, baos);

            String outputDocumentID = reportId;
            // Parsed before the branch, so a period end not in yyyy-MM-dd form fails both modes.
            // That ParseException ends in a 517 response from handleException.
            Date dateEnd = new SimpleDateFormat("yyyy-MM-dd").parse(params.getPeriodEnd());
            if (createNewDocument) {
                // A new report is created from the XBRL bytes, dated the day after the period end.
                // The ID the service returns becomes the response body.
                outputDocumentID = xbrlGatewayService.uploadFile(new ByteArrayInputStream(baos.toByteArray()), DateUtils.addDays(dateEnd, 1));
                log.info("Создан новый отчет с ID: {}", outputDocumentID);
            } else {
                log.debug("Импорт в существующий отчет: reportId={}, rewrite={}, fileSize={} bytes", outputDocumentID, rewriteData, baos.size());
                // Imports into the report named by reportId. rewriteData decides whether existing
                // values are overwritten or only empty ones are filled.
                String importResult = xbrlGatewayService.importFile(new ByteArrayInputStream(baos.toByteArray()), outputDocumentID, rewriteData);
                // A null result or an empty JSON array "[]" means no warnings. Anything else is
                // only logged, and the response is still 200.
                if (importResult != null && !importResult.equals("[]")) {
                    log.warn("Импорт выполнен с предупреждениями: {}", importResult);
                }
                outputDocumentID = reportId;
            }
            // The body is the report ID as plain text, matching the declared text/plain output.
            return ResponseEntity.ok(outputDocumentID);

        } catch (Exception e) {
            // The empty string stands for the logged request object, which is not captured for
            // multipart uploads.
            return handleException("/importExcel", "", e);
        }
    }

    // Конвертация Excel в XBRL
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Excel файл импортирован"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "не найден"),
            @ApiResponse(responseCode = "418", description = "Ошибка контроллера"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @Operation(
            summary = "Получить XBRL файл из Excel файла",
            description = "Импорт данных из Excel файла, преобразование и выгрузка в XBRL файл",
            tags = "ExcelController"
    )
    @PostMapping(value = "/getXBRLFromExcel", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity<?> getXBRLFromExcel(
            @Parameter(description = "файл импорта в формате xlsx", required = true) @RequestPart("file") MultipartFile excelFile
    ) throws Exception {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Same conversion as /import, but nothing is uploaded, so the returned parameters are
            // not needed.
            ExcelAPIService.ImportExcel(excelFile.getInputStream(), xbrlGatewayService::getStructureTablesWithUT, baos);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            // The length comes from the finished buffer, so the body must not change after this
            // point.
            headers.setContentLength(baos.size());

            // MultipartFile.getName returns the form part name, not the uploaded file name. Here
            // that is "file", so the download is named file.xml.
            ContentDisposition contentDisposition = ContentDisposition.builder("attachment").filename(excelFile.getName() + ".xml", StandardCharsets.UTF_8).build();
            headers.setContentDisposition(contentDisposition);

            log.info("Excel файл успешно сформирован, размер: {} байт", baos.size());

            return new ResponseEntity<>(baos.toByteArray(), headers, HttpStatus.OK);

        } catch (Exception e) {
            // This endpoint shares the import error handler and its "/importExcel" log label.
            return handleException("/importExcel", "", e);
        }
    }

    // EXPORT TO EXCEL
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Excel файл сформирован"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Отчет или разделы не найдены"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @Operation(
            summary = "Экспорт в Excel файл",
            description = "Экспорт отчета в Excel файл",
            tags = "ExcelController"
    )
    @PostMapping("/export")
    public ResponseEntity<?> exportExcel(
            @Parameter(description = "ID отчета для формирования Excel файла", required = true) @RequestParam String reportId,
            @Parameter(description = "Отобразить RC-code") @RequestParam(defaultValue = "false") boolean extraRcCode,
            @Parameter(description = "Отобразить Технические метки") @RequestParam(defaultValue = "false") boolean technicalLabel,
            @Parameter(description = "Наименование, соответствующее Указанию 5708-У") @RequestParam(defaultValue = "false") boolean factNameSwitch,
            @RequestBody(
                    description = "Список имен разделов",
                    content = @Content(schema = @Schema(implementation = List.class)),
                    required = true
            )
            @org.springframework.web.bind.annotation.RequestBody List<String> roleNames
    ) throws JsonProcessingException, TransformException {
        // Unlike the import endpoints, every failure here becomes a 500 with the exception
        // message. Upstream Feign statuses are not passed through.
        try {
            // Если roleNames пустой - получим роли из отчета
            if (roleNames == null || roleNames.isEmpty()) {
                log.info("Список разделов пуст. Запрашиваем роли для reportId={}", reportId);

                // Получаем роли из отчета
                List<SectionHeader> roles = xbrlGatewayService.getRoles(reportId);
                // Section names keep the order in which getRoles returned them. That order also
                // decides which role is first for the entry point lookup.
                roleNames = roles.stream()
                        .map(SectionHeader::getName)
                        .collect(Collectors.toList());

                if (roleNames.isEmpty()) {
                    // Responds 400 when neither the request nor the report supplies any section.
                    return ResponseEntity.badRequest().body("Нет ролей для документа");
                }

                log.info("Получены роли: {}", roleNames);
            }

            log.info("Запрашиваем данные для ролей: {}", roleNames);

            // Запросить данные
            List<AbstractJson> views = xbrlGatewayService.openRoles(reportId, roleNames);

            // Responds 404 when the client service returns null or no views for the requested
            // sections.
            if (views == null || views.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body("Не удалось получить данные для указанных ролей");
            }

            // Получаем entryPoint по первой роли; при ошибке экспорт продолжается без него
            String entryPoint = null;
            if (!roleNames.isEmpty()) {
                try {
                    // Only the first role is asked for its entry point. If the call throws,
                    // entryPoint stays null and the workbook is still built.
                    entryPoint = xbrlGatewayService.getEntryPointForRole(reportId, roleNames.get(0));
                    log.info("Получен entryPoint для роли: {}", entryPoint);
                } catch (Exception e) {
                    log.warn("Не удалось получить entryPoint: {}", e.getMessage());
                }
            }

            log.info("Начинаем преобразование в Excel...");
            // The three flags and the possibly null entry point are handed to the exporter, which
            // returns the finished workbook bytes.
            ByteArrayOutputStream baos = ExcelAPIService.exportExcel(views, extraRcCode, technicalLabel, factNameSwitch, entryPoint);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            headers.setContentLength(baos.size());

            // The file name is fixed to report.xlsx whatever the report ID.
            ContentDisposition contentDisposition =
                    ContentDisposition.builder("attachment")
                            .filename("report.xlsx", StandardCharsets.UTF_8)
                            .build();
            headers.setContentDisposition(contentDisposition);

            log.info("Excel файл успешно сформирован, размер: {} байт", baos.size());
            return new ResponseEntity<>(baos.toByteArray(), headers, HttpStatus.OK);

        } catch (Exception e) {
            log.error("Ошибка при формировании Excel для документа {}: ", reportId, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Ошибка генерации Excel: " + e.getMessage());
        }
    }

    //ERRORS
    private ResponseEntity<String> handleException(String requestPath, String originalRequest, Exception e) {
        // Default text for non-Feign exceptions. Branches below may replace it.
        String originalMessage = e.getLocalizedMessage();
        // Non-Feign exceptions, and Feign errors carrying no HTTP status, are answered with 517.
        int status = 517;
        if (e instanceof FeignException) {
            FeignException fe = (FeignException) e;
            // Feign reports -1 when no HTTP status came back, for example when the call never got
            // a response.
            status = fe.status();
            if (status != -1) {
                // An empty upstream body leaves nothing to forward, so the exception's own message
                // is used instead.
                if (fe.contentUTF8().isEmpty()) originalMessage = fe.getLocalizedMessage();
                else {
                    originalMessage = fe.contentUTF8();
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        // If the upstream body is a JSON object with a "message" key, that value
                        // is returned. For example, a 404 body {"message":"not found"} yields
                        // status 404 with text "not found".
                        Map<String, Object> errorResponse = mapper.readValue(originalMessage, new TypeReference<Map<String, Object>>() {
                        });
                        // Any failure while parsing or reading the value leaves the raw body as
                        // the message. That covers non-JSON text, a JSON array, or a null
                        // "message" value that breaks toString.
                        originalMessage = errorResponse.getOrDefault("message", originalMessage).toString();
                    } catch (Exception parseException) {
                    }
                }
                // The upstream status and message are passed through unchanged, without the
                // "unknown error" prefix.
                log.info("Ошибка на запрос API " + requestPath + ". " + status + " " + originalMessage + ".  Исходный объект: " + originalRequest);
                return ResponseEntity
                        .status(status)
                        .contentType(MediaType.valueOf("text/plain;charset=UTF-8"))
                        .body(originalMessage);
            }
            // Reached only when Feign had no status, so -1 is replaced by the 517 fallback.
            status = 517;
            originalMessage = fe.getLocalizedMessage();
        }

        // Only the fallback path adds this prefix. The pass-through path above returns the
        // upstream text as-is.
        String errorText = "Неизвестная ошибка ВКОРД: " + originalMessage;

        log.info("Сбой API " + requestPath + ". status " + status + " - неизвестная ошибка ВКОРД. Исходный объект: " + originalRequest + ". Текст ошибки: " + originalMessage);

        // Declares UTF-8 explicitly so the Cyrillic error text is decoded correctly by clients.
        return ResponseEntity
                .status(status)
                .contentType(MediaType.valueOf("text/plain;charset=UTF-8"))
                .body(errorText);
    }

}
