/*
 * Exposes version 1 of the reference-book (NSI) REST API under /nsi/v1. Each endpoint takes
 * request parameters, a path id or a raw body and hands them to the injected NsiService. Most
 * endpoints return that service's Result unchanged. Two add their own steps: the multi-archive
 * upload calls the service once per file in order and stops at the first failure, and the query
 * endpoint decodes its query text first. @ApiIgnore keeps the whole class out of springfox
 * documentation, so its ApiOperation texts are not published there.
 */
package ru.ixravik.uc.uccontainer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.NsiService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
@RequestMapping("/nsi/v1")
public class NsiController {
    private static final Logger log = LoggerFactory.getLogger(NsiController.class);
    
    /**
     * Field-injected by Spring; every endpoint calls it, so loading, searching and error reporting
     * all happen in the service rather than here.
     */
    @Autowired
    private NsiService nsiService;

    @ApiOperation(value = "Загрузка справочников", notes = "Загрузка множества справочников", response = Result.class)
    @PostMapping("/nsis")
    public Result uploadMultipleFiles(@RequestParam("sprZips") MultipartFile[] sprZips) {
        // Logs only the number of uploaded archives, not their names or contents.
        log.info(String.valueOf(sprZips.length));
        List<Result> collect = new ArrayList<>();
        // Archives go to the service one at a time in request order. A failure leaves earlier
        // archives already processed and skips the rest. For three files where the second returns
        // code 2, the first is loaded, the second's Result is returned and the third is never
        // sent.
        for (MultipartFile file : sprZips) {
            Result result = nsiService.loadNsi(file);
            // Any non-zero result code counts as failure, and the service's own Result is returned
            // as is so the caller sees its specific error.
            if (result.getResultCode() != 0) return result;
            collect.add(result);
        }
        // Reached only when every archive returned code 0. An empty array also reaches it and
        // yields success without calling the service.
        return new Result(0);
    }
    
    @ApiOperation("Загрузка одного справочника")
    @PostMapping("/nsis/load-one")
    public Result uploadOneNsi(@RequestParam("sprZip")MultipartFile sprZip) {
        return nsiService.loadNsi(sprZip);
    }

    /**
     * All filters are optional and are forwarded as given, with null for each missing one. Both
     * date filters must be written as two-digit day, two-digit month and four-digit year separated
     * by dots, or binding fails before the service is reached.
     */
    @ApiOperation(value = "Список справочников", notes = "Поиск по списку справочников по заданным параметрам", response = Result.class)
    @GetMapping("/nsis")
    public Result sprList(@RequestParam(value = "nameRus", required = false) String nameRus,
                          @RequestParam(value = "dateStart", required = false) @DateTimeFormat(pattern = "dd.MM.yyyy") Date dateStart,
                          @RequestParam(value = "reportForm", required = false) String reportForm,
                          @RequestParam(value = "dateSchema", required = false) @DateTimeFormat(pattern = "dd.MM.yyyy") Date dateSchema,
                          @RequestParam(value = "readOnly", required = false) String readOnly,
                          @RequestParam(value = "historicity", required = false) String historicity,
                          @RequestParam(value = "categories", required = false) String[] categories) {
        return nsiService.getNsisLoadedInPlugins(nameRus, dateStart, reportForm, dateSchema, readOnly, historicity, categories);
    }

    /**
     * Spring binds repeated ids parameters or a comma-separated list into the Long array, and the
     * array is forwarded as is.
     */
    @ApiOperation(value = "Удаление справочников", notes = "Удаление справочников", response = Result.class)
    @DeleteMapping("/nsis")
    public Result deleteSpr(@RequestParam("ids") Long[] ids) {
        return nsiService.deleteNsis(ids);
    }

    /**
     * Missing text parameters default to empty strings. Spring turns the empty default of
     * pageIndex and pageSize into null, so the service receives null for a request without paging.
     */
    @ApiOperation(value = "Содержимое справочника", notes = "Поиск по справочнику", response = Result.class)
    @GetMapping("/nsis/{ouid}")
    public Result sprData(@PathVariable Integer ouid,
                          @RequestParam(value = "searchObjects", required = false, defaultValue = "") String searchObject,
                          @RequestParam(value = "sortColumn", required = false, defaultValue = "") String sortColumns,
                          @RequestParam(value = "sortValue", required = false, defaultValue = "") String sortValue,
                          @RequestParam(value = "pageIndex", required = false, defaultValue = "") Integer pageIndex,
                          @RequestParam(value = "pageSize", required = false, defaultValue = "") Integer pageSize) {
        return nsiService.getNsiData(ouid, searchObject, sortColumns, sortValue, pageIndex, pageSize);
    }
    
    @ApiOperation("Получение содержимого справочника по sql запросу")
    @GetMapping("/nsis/select-result")
    public Result nsiDataFromQuery(@RequestParam String query, @RequestParam Integer toIdNsi) {
        // The query text passes through MyFileUtils.decodeResponse before the service gets it,
        // while toIdNsi is forwarded unchanged.
        return nsiService.nsiDataFromQuery(MyFileUtils.decodeResponse(query), toIdNsi);
    }

    /**
     * The body is taken as raw text rather than bound to an object. JSON parsing therefore happens
     * in the service, and its JsonProcessingException propagates out of this method.
     */
    @ApiOperation(value = "Добавление новых данных", notes = "Добавление новой строки в таблицу с справочника", response = Result.class)
    @PostMapping("/nsis/{ouid}/rows")
    public Result createRow(@PathVariable Integer ouid, @RequestBody String rows) throws JsonProcessingException {
        return nsiService.createRow(ouid, rows);
    }

    /**
     * Uses the same raw-body contract as createRow, but over PUT for a row of the book given by
     * ouid.
     */
    @ApiOperation(value = "Редактирование данных справочника", notes = "Редактирование строки в таблице справочника", response = Result.class)
    @PutMapping("/nsis/{ouid}/rows")
    public Result editRow(@PathVariable Integer ouid, @RequestBody String row) throws JsonProcessingException {
        return nsiService.editRow(ouid, row);
    }

    /**
     * rowIds arrives as a single string; splitting it into separate ids is left to the service.
     */
    @ApiOperation(value = "Удаление данных справочника", notes = "Удаление строки в таблице справочника", response = Result.class)
    @DeleteMapping("/nsis/{ouid}/rows")
    public Result deleteRow(@PathVariable Integer ouid, @RequestParam String rowIds) {
        return nsiService.deleteRow(ouid, rowIds);
    }

    @ApiOperation(value = "Список доступных категорий справочников", notes = "Список доступных категорий справочников", response = Result.class)
    @GetMapping("/nsis/categories")
    public Result getExistingSprCategories() {
        return nsiService.getNsiCategories();
    }

    /**
     * Returns the book's data with no search or paging parameters; only the optional sort column
     * is passed along.
     */
    @ApiOperation(value = "Содержимое справочника", notes = "Функиональность контроля", response = Result.class)
    @GetMapping("/nsis/kliko/dictionary/{ouid}")
    public Result getKlikoDicData(@PathVariable Integer ouid, @RequestParam(value = "sortColumn", required = false, defaultValue = "") String sortColumns) {
        return nsiService.getKlikoNsiData(ouid, sortColumns);
    }

    /**
     * Both field and respfield are required, so Spring rejects a request missing either one before
     * the service is called.
     */
    @ApiOperation(value = "Содержимое справочника - Map<String,String>", notes = "Функиональность контроля", response = Result.class)
    @GetMapping("/nsis/kliko/dictionarymap/{ouid}")
    public Result getKlikoDicMap(@PathVariable Integer ouid,
                                 @RequestParam(value = "field") String field,
                                 @RequestParam(value = "respfield") String respfield) {
        return nsiService.getKlikoNsiMap(ouid,field,respfield);
    }

}
