/*
 * Exposes the acknowledgment HTTP endpoints, each of which passes its parameters to
 * AcknowledgmentService and returns what the service produces. The two file-download endpoints
 * read a Result whose code 0 means success. On success they build an attachment response with the
 * message as content type and the data as body; otherwise they return a 404 carrying the message.
 * The paged list endpoint wraps the service's rows in ResultDE and adds a total count only when
 * asked. The Excel export returns the service's ResponseEntity unchanged.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.ResultDE;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.service.AcknowledgmentService;

/**
 * Контроллер квитирования
 */
// Описание сервиса для SWAGGER
@SwaggerDefinition(
        tags = {
                @Tag(name = "Квитирование", description = "Квитирование")
        }
)
@Api(value = "Квитирование", tags = {"Квитирование"})
@RestController
@RequestMapping("acknowledgment")
public class AcknowledgmentController {

    // The service is this controller's only collaborator and is supplied once through the
    // constructor.
    private final AcknowledgmentService acknowledgmentService;

    private static final Logger log = LoggerFactory.getLogger(AcknowledgmentController.class);

    @Autowired
    public AcknowledgmentController(AcknowledgmentService acknowledgmentService) {
        this.acknowledgmentService = acknowledgmentService;
    }

    @ApiOperation(value = "Выгрузка файлов квитанций и извещений", response = Result.class)
    @GetMapping(value = "download-in-files")
    public ResponseEntity<?> downloadIesFiles(@RequestParam("dirNameIn") String dirNameIn,
                                              @RequestParam("fileName") String fileName,
                                              @RequestParam(value = "archive", required = false, defaultValue = "false") boolean archive) {
        // When the archive parameter is omitted it defaults to false before being forwarded.
        Result result = acknowledgmentService.downloadInFile(dirNameIn, fileName, archive);
        // A result code of 0 is the only success case; any other code falls through to the 404
        // branch.
        if (result.getResultCode() == 0) {
            HttpHeaders responseHeaders = new HttpHeaders();
            // URLEncoder uses form encoding, so a space becomes '+'; for example "a b.xml" is sent
            // as "a+b.xml", and non-ASCII letters become UTF-8 percent escapes.
            responseHeaders.add("content-disposition", "attachment; filename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8));
            // On success the service's message field carries the MIME type of the file. A null
            // message falls back to application/octet-stream, so the header is always set.
            if(result.getMessage() != null) {
                responseHeaders.add("Content-Type", result.getMessage());
            } else {
                responseHeaders.add("Content-Type", "application/octet-stream");
            }
            return ResponseEntity.ok().headers(responseHeaders).body(result.getData());
        } else {
            // Every failure is reported as 404 whatever the cause, with the service's message text
            // as the only body.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(result.getMessage());
        }
    }

    @ApiOperation(value = "Выгрузка файлов упаковки, в т.ч. ОЭС и т.п.", response = Result.class)
    @GetMapping(value = "download-tpkg")
    public ResponseEntity<?> downloadOesFile(@RequestParam("guidTpkg") String guidTpkg,
                                              @RequestParam("fileName") String fileName) {
        log.info("GET acknowledgment/download-tpkg: guidTpkg={}, fileName={}", guidTpkg, fileName);

        // Uses the same Result contract as downloadInFile: code 0 with data and optional MIME
        // type, or a non-zero code with an error message.
        Result result = acknowledgmentService.downloadTpkgFile(guidTpkg, fileName);
        if (result.getResultCode() == 0) {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("content-disposition", "attachment; filename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8));
            if(result.getMessage() != null) {
                responseHeaders.add("Content-Type", result.getMessage());
            } else {
                responseHeaders.add("Content-Type", "application/octet-stream");
            }
            return ResponseEntity.ok().headers(responseHeaders).body(result.getData());
        } else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(result.getMessage());
        }
    }

    @ApiOperation(value = "Получение фильтров - списков значений для полей формы Квитирование")
    @GetMapping(value = "filters")
    public Result getFiltersValue() {
        log.debug("get acknowledgment/filters" );
        return acknowledgmentService.getFilters();
    }

    @ApiOperation(value = "Список ОЭС в упаковках", notes = "Возвращает список отчетов (ОЭС) в упаковках для квитирования", response = Result.class)
    @PutMapping(value = "oess")
    public Result getOes(@RequestParam(name = "skip", required = false) Long skip,
                          @RequestParam(name = "take", required = false)  Long take,
                          @RequestParam(name = "requireTotalCount", required = false) Boolean requireTotalCount,
                          @RequestBody(required = false) UiParams uiParams) {
        // The start time is kept only to log the elapsed milliseconds at debug level before
        // returning.
        long startAt = System.currentTimeMillis();
        log.info("put acknowledgment/oess skip:{}, take:{}, requireTotalCount:{}, uiParams:{}", skip, take, requireTotalCount, uiParams);
        // skip, take and uiParams may each be null and are forwarded as they are, so the service
        // decides paging and filtering defaults.
        ResultDE resultDE = new ResultDE(acknowledgmentService.getOes(skip,  take, uiParams));
        // The count query runs only when requireTotalCount is explicitly true; null or false
        // leaves totalCount unset and saves a second query.
        if(requireTotalCount != null && requireTotalCount) {
            // The count comes back as a Long and is narrowed to int to fit ResultDE's total count.
            resultDE.setTotalCount(acknowledgmentService.getCountOes(uiParams).intValue());
        }
        log.debug("put acknowledgment/oess time:{}ms", System.currentTimeMillis() - startAt);
        return resultDE;
    }

    @ApiOperation(value = "Выгрузка формы квитирования в exel файл. Скачивание файла через браузер.",
            notes = "Выгрузка с файлами квитанций, выгрузка с файлами ОЭС, выгрузка с учетом фильтрации",
            response = ResponseEntity.class)
    @PutMapping(value = "download-excel")
    public ResponseEntity<Object> downloadExcelFilter(@RequestParam("consolidated") boolean consolidated,
                                                      @RequestParam("fileName") String fileName,
                                                      @RequestParam(value = "withOes", required = false, defaultValue = "false") boolean withOes,
                                                      @RequestParam(value = "withReceipt", required = false, defaultValue = "false") boolean withReceipt,
                                                      @RequestParam(value = "withFilters", required = false, defaultValue = "false") boolean withFilters,
                                                      @RequestParam(value = "ignoreReceiptRows", required = false, defaultValue = "false") boolean ignoreReceiptRows,
                                                      @RequestBody(required = false) UiParams uiParams) {

        log.info("GET acknowledgment/download-excel: consolidated={}, withOes={}, withReceipt={}, withFilters={}, " +
                "fileName={}, mapFilter={}, withReceiptRows={}", consolidated, withOes, withReceipt, withFilters, fileName, uiParams, ignoreReceiptRows);

        // All six flags, the filter body and the file name are forwarded. The service builds the
        // full ResponseEntity, including headers and body, so the controller adds nothing.
        return acknowledgmentService.downloadExcel(consolidated, withOes, withReceipt, withFilters, uiParams, fileName, ignoreReceiptRows);
    }

    @ApiOperation(value = "Список ОЭС в заданной упаковке", notes = "Возвращает список отчетов (ОЭС и их квитанций) в упаковке", response = Result.class)
    @GetMapping(value = "/{tpkgOutId}")
    public Result getOessOneTpkg(@PathVariable Long tpkgOutId) {
        // Spring must parse tpkgOutId from the path as a Long; a non-numeric segment is rejected
        // with 400 before this method runs.
        log.info("get acknowledgment/{} ", tpkgOutId);
        return acknowledgmentService.getOessOneTpkg(tpkgOutId);
    }
}
