/*
 * Exposes incoming transport packages and their receipts over HTTP under the
 * "transport-package-in" path. Each handler hands its request parameters to one of two injected
 * services and returns that service's result unchanged. TransportPackageInService receives,
 * uploads and deletes packages and serves the reference lists. TpkgInUiService serves filtered
 * lists, counts, file views and downloads. The controller keeps no state between requests beyond
 * the two service references, and only getOes combines two service calls in one response.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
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
import ru.ixravik.uc.uccontainer.model.dto.ResultDE;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.service.tpkg.TpkgInUiService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageInService;

/**
 * Every mapping below is relative to the base path "transport-package-in", and the Swagger
 * annotation groups all of them under one tag.
 */
@RestController
@RequestMapping("transport-package-in")
@Api(value = "Управление входящими транспортными пакетами и квитанциями", tags = "Работа со входящими транспортными пакетами и квитанциями")
public class TransportPackageInController {
    /**
     * Logs at info level for most endpoints and at debug level for the filtered list and the React
     * filters, so those two only show up when debug logging is enabled.
     */
    private static final Logger log = LoggerFactory.getLogger(TransportPackageInController.class);
    /**
     * Handles intake from directories, mail and uploads, plus deletion and the reference lists
     * used to fill the filters.
     */
    private final TransportPackageInService transportPackageInService;
    /**
     * Handles read-side queries: paged lists, counts, single-file viewing and bulk downloads.
     */
    private final TpkgInUiService tpkgInUiService;

    /**
     * Spring injects both services through this single constructor; the fields are final, so they
     * are set once and never replaced.
     */
    public TransportPackageInController(TransportPackageInService transportPackageInService, TpkgInUiService tpkgInUiService) {
        this.transportPackageInService = transportPackageInService;
        this.tpkgInUiService = tpkgInUiService;
    }

    /**
     * Triggers unpacking of receipts already placed in directories; it takes no parameters, and
     * the service decides which directories are scanned.
     */
    @ApiOperation(value = "Загрузка квитанций из каталога",
            response = Result.class)
    @GetMapping("receive-from-dir")
    public Result receiveReceiptsFromDir(){
        log.info("GET /transport-package-in/receive-from-dir");
        return transportPackageInService.unpackReceiptsFromCatalogs();
    }

    /**
     * Pulls receipts from the mailbox and unpacks them in one service call, returning the
     * service's summary.
     */
    @ApiOperation(value = "Загрузка квитанций из СЭП",
            response = Result.class)
    @GetMapping("receive-from-mailbox")
    public Result receiveReceiptsFromMailbox(){
        log.info("GET /transport-package-in/receive-from-mailbox");
        return transportPackageInService.receiveAndUnpackReceiptsFromMail();
    }

    /**
     * The "files" multipart part is required, so a request without it is rejected before the
     * method runs; each uploaded part becomes one array element.
     */
    @ApiOperation(value = "Загрузка квитанций вручную",
            notes = "Загрузка квитанций вручную",
            response = Result.class)
    @PostMapping(value = "v2")
    public Result scanFilesForNewPackagesNet (
            @RequestParam("files") @ApiParam(name = "files", value = "Файлы квитанций") MultipartFile[] multipartFiles){
        log.info("POST /transport-package-in/v2");
        return transportPackageInService.uploadReceipts(multipartFiles);
    }

    /**
     * Every filter is optional and array filters bind from repeated query parameters, e.g.
     * taskCode=2&taskCode=3 gives tasks = [2, 3]; dateOfReceipt values must be ISO date-times such
     * as 2023-01-12T14:11:54.
     */
    @ApiOperation(value = "Возвращает список входящих пакетов с фильтрацией",
            notes = "Список входящих пакетов",
            response = Result.class)
    @GetMapping("")
    public Result getTransportPackageIn (
            @RequestParam(value = "name", required = false)
            @ApiParam(name = "name", value = "Имя файла или часть имени. uncl_core.tpkg_in.name") String name,
            @RequestParam(value = "dateOfReceipt", required = false)
            @ApiParam(name = "dateOfReceipt", value = "Дата и время получения. uncl_core.tpkg_in.date_receive", example = "2023-01-12T14:11:54")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime[] dateReceive,
            @RequestParam(value = "taskCode", required = false)
            @ApiParam(name = "taskCode", value = "Код задачи. uncl_core.tpkg_task.id", example = "2") Integer[] tasks,
            @RequestParam(value = "receiveMethods", required = false)
            @ApiParam(name = "receiveMethods", value = "Метод получения пакета. uncl_core.receive_method.id", example = "2") Integer[] receiveMethods,
            @RequestParam(value = "packageTypes", required = false)
            @ApiParam(name = "packageTypes", value = "Типы пакетов. uncl_core.tpkg_out_type.id", example = "1") Integer[] types,
            @RequestParam(value = "statuses", required = false)
            @ApiParam(name = "statuses", value = "Статусы пакетов. uncl_core.state.id", example = "1") Integer[] states,
            @RequestParam(value = "pageIndex", required = false, defaultValue = "")
            @ApiParam(name = "pageIndex", value = "Нормер страницы. Для пагинации.", example = "1") Integer pageIndex,
            @RequestParam(value = "pageSize", required = false, defaultValue = "")
            @ApiParam(name = "pageSize", value = "Количество строк на странице. Для пагинации.", example = "10") Integer pageSize){
        // The arrays are logged as passed, so an absent filter appears as null rather than an
        // empty array.
        log.debug("GET /transport-package-in: name={}, dateOfReceipt={}, taskCode={}, receiveMethods{}, packageTypes={}, statuses={}, pageIndex={}, pageSize={}",
                name, dateReceive, tasks, receiveMethods, types, states, pageIndex, pageSize);
        return tpkgInUiService.getTransportPackageIn(name, dateReceive, tasks, receiveMethods, types, states, pageIndex, pageSize);
    }

    /**
     * Takes the same filters as the list endpoint but no paging, so a client can compute the
     * number of pages for identical filter values; statuses has no Swagger description here.
     */
    @ApiOperation(value = "Возвращает количество входящих упаковок с фильтрацией",
            notes = "Количество входящих упаковок с фильтрацией",
            response = Result.class)
    @GetMapping("count")
    public Result getTransportPackageInCount (
            @RequestParam(value = "name", required = false)
            @ApiParam(name = "name", value = "Имя файла или часть имени. uncl_core.tpkg_in.name") String name,
            @RequestParam(value = "dateOfReceipt", required = false)
            @ApiParam(name = "dateOfReceipt", value = "Дата и время получения. uncl_core.tpkg_in.date_receive", example = "2023-01-12T14:11:54")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime[] dateReceive,
            @RequestParam(value = "taskCode", required = false)
            @ApiParam(name = "taskCode", value = "Код задачи. uncl_core.tpkg_task.id", example = "2") Integer[] tasks,
            @RequestParam(value = "receiveMethods", required = false)
            @ApiParam(name = "receiveMethods", value = "Метод получения пакета. uncl_core.receive_method.id", example = "2") Integer[] receiveMethods,
            @RequestParam(value = "packageTypes", required = false)
            @ApiParam(name = "packageTypes", value = "Типы пакетов. uncl_core.tpkg_out_type.id", example = "1") Integer[] types,
            @RequestParam(value = "statuses", required = false) Integer[] states){
        // The filter arguments follow the same order as in getTransportPackageIn, and the service
        // receives them as passed without any conversion.
        return tpkgInUiService.getTransportPackageInCount(name, dateReceive, tasks, receiveMethods, types, states);
    }

    /**
     * The "ids" parameter is required, so an empty request fails binding and never reaches the
     * service; it accepts repeated parameters or a comma-separated value such as ids=4,7.
     */
    @ApiOperation(value = "Удаление выбранных упаковок квитанций",
            notes = "Удаление выбранных упаковок квитанций",
            response = Result.class)
    @DeleteMapping("")
    public Result deleteTransportPackageIn(
            @RequestParam("ids")
            @ApiParam(name = "ids", value = "Идентификатор входящего пакета. uncl_core.tpkg_in.id") List<Integer> ids){
        // Because ids is required, it is non-null here and toString() is safe to call for the log
        // line.
        log.info("DELETE /transport-package-in: ids={}", ids.toString());
        return transportPackageInService.deleteTransportPackageIn(ids);
    }

    @ApiOperation(value = "Возвращает список квитанции заданной упаковки",
            notes = "Список квитанции заданной упаковки",
            response = Result.class)
    @GetMapping("content/{id}")
    public Result getTransportPackageInFiles(@PathVariable(name = "id")
                                             @ApiParam(name = "ids", value = "Идентификатор входящего пакета. uncl_core.tpkg_in.id") Integer tpkgId,
                                             @ApiParam(name = "pageIndex", value = "Нормер страницы. Для пагинации.", example = "1") Integer pageIndex,
                                             @ApiParam(name = "pageSize", value = "Количество строк на странице. Для пагинации.", example = "10") Integer pageSize
                                             ){
        log.info("GET /transport-package-in/content/{}", tpkgId);
        return tpkgInUiService.getTransportPackageInFiles(tpkgId, pageIndex, pageSize);
    }

    /**
     * Returns only the number of files in the package, without paging, for use alongside the paged
     * content list.
     */
    @ApiOperation(value = "Возвращает количество квитанций заданной упаковки",
            notes = "Количество квитанций заданной упаковки",
            response = Result.class)
    @GetMapping("content/{id}/count")
    public Result getTransportPackageInFilesCount(@PathVariable(name = "id")
                                             @ApiParam(name = "ids", value = "Идентификатор входящего пакета. uncl_core.tpkg_in.id") Integer tpkgId){
        log.info("GET /transport-package-in/content/{}/count", tpkgId);
        return tpkgInUiService.getTransportPackageInFilesCount(tpkgId);
    }

    /**
     * Returns a ResponseEntity so that the service, not this controller, sets the status, headers
     * and body for showing one receipt file in the browser.
     */
    @ApiOperation(value = "Возвращает файл входящего документа (квитанции)." +
            " Просмотр выбранной квитанции в браузере.",
            notes = "Скачивание файла входящего документа (квитанции)",
            response = ResponseEntity.class)
    @GetMapping("content/view-net")
    public ResponseEntity<Object> openFileNet(
            @RequestParam(name = "id")
            @ApiParam(name = "id", value = "Идентификатор входящего документа (квитанции). uncl_core.tpkg_in_file.id") Integer tpkgInFileId){
        log.info("GET /transport-package-in/content/view-net: id={}", tpkgInFileId);
        return tpkgInUiService.openFileNet(tpkgInFileId);
    }

    /**
     * Takes receipt-file ids, not package ids, and returns whatever response the service builds
     * for downloading them.
     */
    @ApiOperation(value = "Возвращает файлы входящих документов",
            notes = "Выгрузка выбранных файлов документов",
            response = ResponseEntity.class)
    @GetMapping("download-net")
    public ResponseEntity<Object> downloadFilesNet(
            @RequestParam("ids")
            @ApiParam(name = "ids", value = "Идентификаторы входящих документов") List<Integer> ids){
        log.info("GET /transport-package-in/download-net: ids={}",ids.toString());
        return tpkgInUiService.downloadFilesNet(ids);
    }

    /**
     * Same as downloadFilesNet but keyed by incoming-package ids; both ids parameters are
     * required.
     */
    @ApiOperation(value = "Возвращает файлы входящих пакетов",
            notes = "Выгрузка выбранных файлов входящих пакетов",
            response = ResponseEntity.class)
    @GetMapping("download-in-packages-net")
    public ResponseEntity<Object> downloadInPackages(
            @RequestParam("ids")
            @ApiParam(name = "ids", value = "Идентификаторы входящих пакетов") List<Integer> ids){
        log.info("GET /transport-package-in/download-in-packages-net: ids={}",ids.toString());
        return tpkgInUiService.downloadInPackages(ids);
    }



    /**
     * Reference list used to fill the package-type filter; the ids match the packageTypes filter
     * parameter.
     */
    @ApiOperation(value = "Возвращает список типов пакетов",
            notes = "Список типов пакетов",
            response = Result.class)
    @GetMapping("package-types")
    public Result getPackageTypes(){
        log.info("GET /transport-package-in/package-types");
        return transportPackageInService.getPackageTypes();
    }

    /**
     * Reference list for the receiveMethods filter.
     */
    @ApiOperation(value = "Возвращает список способов приёма",
            notes = "Список способов приёма",
            response = Result.class)
    @GetMapping("receive-methods")
    public Result getReceiveMethods(){
        log.info("GET /transport-package-in/receive-methods");
        return transportPackageInService.getReceiveMethods();
    }

    /**
     * Reference list for the taskCode filter.
     */
    @ApiOperation(value = "Возвращает список задач",
            notes = "C\u043f\u0438\u0441\u043e\u043a задач",
            response = Result.class)
    @GetMapping("task-codes")
    public Result getPackageTasks(){
        log.info("GET /transport-package-in/task-codes");
        return transportPackageInService.getPackageTasks();
    }

    /**
     * Reference list for the statuses filter.
     */
    @ApiOperation(value = "Возвращает список статусов входящих пакетов",
            notes = "Список статусов входящих пакетов",
            response = Result.class)
    @GetMapping("statuses")
    public Result getPackageStates(){
        log.info("GET /transport-package-in/statuses");
        return transportPackageInService.getPackageStates();
    }


    // -------------- React ----------------
    @ApiOperation(value = "Получение фильтров - списков значений для полей формы Входящие (React)")
    @GetMapping("filters")
    public Result getFiltersValue(){
        // Returns the value lists for all form filters in one call, instead of the separate
        // reference endpoints above.
        log.debug("get transport-package-in/filters");
        return tpkgInUiService.getFilters();
    }

    /**
     * Uses PUT so that the filter object can travel as a JSON body; skip and take are paging
     * offsets, and the body may be omitted, in which case uiParams is null.
     */
    @ApiOperation(value = "Массив входящих упаковок (React)",
            notes = "Возвращает список входящих ТА ЛК, ТК, ТА ФОИВ",
            response = Result.class)
    @PutMapping("tpkg-in")
    public Result getOes(@RequestParam(name = "skip", required = false) Long skip,
                         @RequestParam(name = "take", required = false) Long take,
                         @RequestParam(name = "requireTotalCount", required = false) Boolean requireTotalCount,
                         @RequestBody(required = false) UiParams uiParams){
        log.info("put transport-package-in/tpkg-in skip:{}, take:{}, requireTotalCount:{}, uiParams:{}", skip, take, requireTotalCount, uiParams);

        // The page of rows is fetched first and wrapped in ResultDE; the total is attached
        // afterwards only if the client asks for it.
        ResultDE resultDE = new ResultDE(tpkgInUiService.getTpkgInDtoList(skip, take, uiParams));
        // A null requireTotalCount counts as false. The count call receives uiParams but not skip
        // or take, so it is not limited to the current page; for example, skip=20, take=10 still
        // yields the count for the whole filter.
        if (requireTotalCount != null && requireTotalCount){
            // intValue() turns the number returned by the count service into the int that
            // setTotalCount takes.
            resultDE.setTotalCount(tpkgInUiService.getCountTpkgIn(uiParams).intValue());
        };
        // ResultDE is returned as a Result, so this endpoint keeps the same declared return type
        // as the others.
        return resultDE;
    }

    // -------------- End React ----------------

}
