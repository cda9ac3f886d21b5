/*
 * Exposes outgoing transport packages over HTTP under /tpkgout-api: adding, creating, filling,
 * packing, encrypting, sending, downloading, deleting and listing packages, reading lookup tables,
 * and granting or revoking user access. Each handler logs, passes its request parameters or
 * multipart parts to one call on one injected service, and turns that call's result or checked
 * exception into the response. Many handlers first call checkAnonymService and stop there when its
 * result code is nonzero. The add and create handlers take a DTO with files, while inner-file,
 * pack, pack-send and send work on an existing package id.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import javassist.NotFoundException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CantReadFileException;
import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileState;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutApiDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutFileApiDto;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.tpkg.TpkgOutAPIService;
import ru.ixravik.uc.uccontainer.service.tpkg.TpkgOutAccessService;
import ru.ixravik.uc.uccontainer.service.tpkg.TpkgOutService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageOutService;

/**
 * API для приема исходящих упаковок
 */
@SwaggerDefinition(tags = {
        @Tag(description = "Исходящие упаковки", name = "Исходящие упаковки"),
})
@Api(value = "Исходящие упаковки", tags = "Исходящие упаковки")
@Slf4j
@RequiredArgsConstructor
@RestController
@RequestMapping("/tpkgout-api")
public class TpkgOutApiController {
    // Used only by deleteTpkgOut; like the other fields it is final and injected through the
    // Lombok-generated constructor.
    private final TpkgOutService tpkgOutService;

    // Backs the download endpoint and every lookup-table endpoint (states, types, options,
    // sources, dispatch methods, tasks, routes, file states).
    private final TransportPackageOutService transportPackageOutService;

    // Main service behind the add, create, read, list, encrypt, inner-file, pack and send
    // handlers.
    private final TpkgOutAPIService tpkgOutAPIService;

    // Used only by delegate and revoke.
    private final TpkgOutAccessService  tpkgOutAccessService;

    // Supplies the checkAnonymService gate; a Result code of 0 lets the handler proceed, and any
    // other code becomes the HTTP status of an empty response.
    private final DeltaSecurityService securityService;

    //region endpoints


    @Deprecated
    @ApiOperation(value = "Добавление упаковки в хранилище исходящих упаковок", notes = "Создание, возвращает id упаковки")
    @PostMapping("")
    public ResponseEntity<?> addTpkgOut(@RequestParam(required = false) String filePath, @RequestBody TpkgOutApiDto tpkgOutApiDto) {
        log.info("POST tpkgout-api filePath:{}, tpkgOutApiDto:{}", filePath, tpkgOutApiDto);
        // Takes a JSON body plus an optional filePath query parameter and hands both to the
        // service unchanged. CantReadFileException and InputParameterException both become 400
        // with the exception message as the body; any other exception is left to Spring's error
        // handling.
        try {
            return ResponseEntity.status(HttpStatus.OK).body(tpkgOutAPIService.addTpkgOut(tpkgOutApiDto, filePath));
        } catch (CantReadFileException | InputParameterException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
        }
    }

    // Multipart overload of addTpkgOut, told apart from the deprecated one by the "add" path: the
    // DTO is bound from its own part, "file" is required and "innerFiles" may be absent, in which
    // case null is passed on.
    @ApiOperation(value = "Добавление упаковки в хранилище исходящих упаковок", notes = "Создание, возвращает id упаковки")
    @PostMapping("add")
    public ResponseEntity<?> addTpkgOut(@RequestPart TpkgOutApiDto tpkgOutApiDto, @RequestPart("file") MultipartFile tpkgOutFile,
                                        @RequestPart(value = "innerFiles", required = false) MultipartFile[] innerFiles) {
        // Logs only the DTO at debug level; the file parts are not written to the log.
        log.debug("post tpkgout-api/add tpkgOutApiDto:{}", tpkgOutApiDto);
        try {
            return ResponseEntity.status(HttpStatus.OK).body(tpkgOutAPIService.addTpkgOut(tpkgOutApiDto, tpkgOutFile, innerFiles));
        } catch (InputParameterException | CantReadFileException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
        }
    }

    @ApiOperation(value = "Чтение исходящей упаковки", notes = "поиск по id")
    @GetMapping("/{id}")
    public ResponseEntity<?> getTpkgOutApiDto(@PathVariable Long id){
        // Gate step: if the service returns, say, code 403, the client gets status 403 with no
        // body and the package is never looked up.
        Result result = this.securityService.checkAnonymService();
        if (result.getResultCode() != 0)
            return ResponseEntity.status(result.getResultCode()).build();
        // Placed after the gate, so rejected reads leave no log line here.
        log.debug("get tpkgout-api/{}", id);
        try {
            return ResponseEntity.status(HttpStatus.OK).body(tpkgOutAPIService.getTpkgOutApiDto(id));
        } catch (NotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        }
    }

    @ApiOperation(value = "Добавление и отправка упаковки в хранилище исходящих упаковок", notes = "Создание и отправка, возвращает id упаковки")
    @PostMapping("add-send")
    public ResponseEntity<?> addTpkgOutAndSend(@RequestPart TpkgOutApiDto tpkgOutApiDto,
                                               @RequestPart("file") MultipartFile multipartFile,
                                               @RequestPart(value = "innerFiles", required = false) MultipartFile[] innerFiles) {
        // Same gate as the read endpoint, so add-send can be refused before any file is read,
        // unlike the plain add endpoints.
        Result result = this.securityService.checkAnonymService();
        if (result.getResultCode() != 0)
            return ResponseEntity.status(result.getResultCode()).build();
        log.debug("POST tpkgout-api/add-send tpkgOutApiDto:{}", tpkgOutApiDto);
        try {
            // The required "file" part is passed as the main package file; validation or read
            // failures come back as 400 just as in add.
            return ResponseEntity.status(HttpStatus.OK).body(tpkgOutAPIService.addAndSendTpkgOut(tpkgOutApiDto, multipartFile, innerFiles));
        } catch (CantReadFileException | InputParameterException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
        }
    }

    @ApiOperation("Получение списка всех транспортных пакетов")
    @GetMapping("")
    public Result getTpkgOut(@RequestParam(value = "plugin", required = false) String plugin,
                             @RequestParam(value = "dateCreateFrom", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime dateCreateFrom,
                             @RequestParam(value = "dateCreateTo", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime dateCreateTo) {
        // All three filters are optional and passed as null when absent. The dates must be ISO
        // date-time strings such as yyyy-MM-ddTHH:mm:ss; a malformed value fails binding before
        // this method runs. The Result object is returned as the body.
        return tpkgOutAPIService.getTpkgOutApiDtoList(plugin, dateCreateFrom, dateCreateTo);
    }

    @ApiOperation("Удаление исходящих транспортных пакетов")
    @DeleteMapping("")
    public Result deleteTpkgOut(@RequestParam Integer [] ids)
    {
        // Wrapping the array in a List keeps it as one log argument: an Integer[] passed directly
        // would bind to SLF4J's varargs overload, and the single placeholder would show only the
        // first id.
        log.info("DELETE tpkgout-api: ids={}", Arrays.asList(ids));
        // ids is a required parameter, so a request without it is rejected by Spring before
        // reaching the service.
        return tpkgOutService.deleteTpkgOut(ids);
    }

    @PutMapping("/encrypt")
    @ApiOperation("Шифрование упаковки.")
    public Result encrypt(@RequestParam("taId") Integer taId) {
        // The parameter is named taId here, while send and pack use tpkgOutId; no exception is
        // caught, so the service's Result is the whole answer.
        log.info("PUT tpkgout-api/encrypt: taId = {}", taId);
        return tpkgOutAPIService.encryptTpkgOut(taId);
    }

    @PostMapping("/send")
    @ApiOperation("Универсальная отправка сформированной упаковки.")
    public ResponseEntity<Object> send(@RequestParam Integer tpkgOutId,
                                       @RequestParam(value = "dispatchMethod", required = false) Integer dispatchMethod,
                                       @RequestParam(value = "subject", required = false) String subject,
                                       @RequestParam(value = "routeOut", required = false) String routeOut,
                                       @RequestParam(value = "lkEpvvConnectionParamsName", required = false) String lkEpvvConnectionParamsName) {
        // Logging happens before the gate, so even refused send calls are recorded with all their
        // parameters.
        log.info("POST tpkgout-api/send: tpkgOutId = {}; dispatchMethod = {}; subject = {}; route = {}; lkEpvvConnectionParamsName = {}",
                tpkgOutId, dispatchMethod,subject, routeOut, lkEpvvConnectionParamsName);
        Result result = this.securityService.checkAnonymService();
        if (result.getResultCode() != 0)
            return ResponseEntity.status(result.getResultCode()).build();
        // The four optional routing parameters go to the service as null when omitted; the
        // response is 200 with the service's result whenever the gate passes.
        return ResponseEntity.status(HttpStatus.OK).body(tpkgOutAPIService.send(tpkgOutId, dispatchMethod, subject, routeOut, lkEpvvConnectionParamsName));
    }

    @ApiOperation(value = "Добавление и отправка упаковки", notes = "Создание и отправка упаковки, возвращает id упаковки")
    @Deprecated
    @PostMapping("add-and-send")
    public ResponseEntity<?> addAndSendTpkgOut(@RequestParam(required = false) String filePath, @RequestBody TpkgOutApiDto tpkgOutApiDto) {
        // Deprecated JSON-body counterpart of add-send, mapped to a different path
        // ("add-and-send") to avoid clashing with it.
        log.info("POST tpkgout-api/add-and-send filePath:{}, tpkgOutApiDto:{}", filePath, tpkgOutApiDto);
        try {
            // Passes null in the third position, which the multipart add-send fills with
            // innerFiles, then maps the same two exceptions to 400.
            return ResponseEntity.status(HttpStatus.OK).body(tpkgOutAPIService.addAndSendTpkgOut(tpkgOutApiDto, filePath, null));
        } catch (CantReadFileException | InputParameterException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
        }
    }

    @ApiOperation("Скачивание сформированных упаковок.")
    @GetMapping("/download-packages")
    public ResponseEntity<Object> downloadTk(@RequestParam List<Integer> ids) {
        // The ids come as a repeated or comma-separated query parameter bound to a List.
        log.info("GET tpkgout-api/download-packages: ids={}", ids);
        // The service builds the whole ResponseEntity, so status, headers and body of the download
        // are decided there.
        return transportPackageOutService.downloadOutPackage(ids);
    }

    // This and the following lookup endpoints take no input, skip the gate and logging, and return
    // the service's Result as the body.
    @ApiOperation("Получение списка статусов транспортных пакетов")
    @GetMapping("/transport-package-states")
    public Result getTransportEnvelopesStatuses() {
        return transportPackageOutService.getTransportEnvelopesStatuses();
    }

    @ApiOperation("Типы упаковки")
    @GetMapping("/package-types")
    public Result getPackageTypes() {
        return transportPackageOutService.getPackageTypes();
    }

    @ApiOperation("Варианты")
    @GetMapping("/package-options")
    public Result getPackageOptions() {
        return transportPackageOutService.getPackageOptions();
    }

    @ApiOperation("Источник информации")
    @GetMapping("/report-sources")
    public Result getReportSources() {
        return transportPackageOutService.getReportSources();
    }

    @ApiOperation("Способ(метод) отправки")
    @GetMapping("/dispatch-methods")
    public Result getDispatchMethods() {
        return transportPackageOutService.getDispatchMethods();
    }

    // The "/tasks" path is served by getPackageTasks.
    @ApiOperation("Задача")
    @GetMapping("/tasks")
    public Result getTasks() {
        return transportPackageOutService.getPackageTasks();
    }

    @ApiOperation("Получение справочника маршрутов ЛК")
    @GetMapping("/pc-routes")
    public Iterable<PCRoutes> getPCRoutes() {
        log.debug("GET tpkgout-api/pc-routes");
        return transportPackageOutService.getPCRoutes();
    }

    @ApiOperation("Получение справочника статусов файлов")
    @GetMapping("/tpkgout-files-states")
    public Iterable<TpkgOutFileState> getTpkgFilesStates() {
        log.debug("GET tpkgout-api/tpkgout-files-states");
        return transportPackageOutService.getTpkgOutFileStates();
    }

    @ApiOperation(value = "Создание упаковки в хранилище исходящих упаковок", notes = "Создание, возвращает json сформированной упаковки")
    @PostMapping("/create")
    public ResponseEntity<?> createTpkgOut(@RequestPart TpkgOutApiDto tpkgOutApiDto, @RequestPart("innerFiles") MultipartFile [] innerFiles) {
        Result result = this.securityService.checkAnonymService();
        if (result.getResultCode() != 0)
            return ResponseEntity.status(result.getResultCode()).build();
        log.info("POST tpkgout-api/create tpkgOutApiDto:{}", tpkgOutApiDto);
        try {
            return ResponseEntity.status(HttpStatus.OK).body(tpkgOutAPIService.createTpkgOutResult(tpkgOutApiDto, innerFiles));
        } catch (PluginSkziRequestException e) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(e.getMessage());
        }
    }

    @ApiOperation(value = "Создание упаковки в хранилище исходящих упаковок и отправка", notes = "Создание и отправка, возвращает json сформированной упаковки")
    @PostMapping("/create-send")
    public ResponseEntity<?> createTpkgOutAndSend(@RequestPart TpkgOutApiDto tpkgOutApiDto,
                                                  @RequestPart("innerFiles") MultipartFile[] innerFiles,
                                                  @RequestPart(value = "lkEpvvConnectionParamsName", required = false) String lkEpvvConnectionParamsName) {
        Result result = this.securityService.checkAnonymService();
        if (result.getResultCode() != 0)
            return ResponseEntity.status(result.getResultCode()).build();
        log.info("POST tpkgout-api/create-send tpkgOutApiDto:{}, lkEpvvConnectionParamsName:{}", tpkgOutApiDto, lkEpvvConnectionParamsName);
        try {
            // Creation and dispatch happen in one service call; the same 503 mapping applies if
            // that call throws PluginSkziRequestException.
            return ResponseEntity.status(HttpStatus.OK).body(tpkgOutAPIService.createTpkgOutAndSend(tpkgOutApiDto, innerFiles, lkEpvvConnectionParamsName));
        } catch (PluginSkziRequestException e) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(e.getMessage());
        }
    }

    @ApiOperation(value = "Добавление в упаковку в статусе Формирование файла", notes = "Добавляем в упаковку ")
    @PostMapping("/inner-file")
    public ResponseEntity<?> addInnerFile(@RequestPart Long tpkgOutId, @RequestPart TpkgOutFileApiDto[] tpkgOutFileApiDto, @RequestPart(value = "innerFiles", required = false) MultipartFile[] innerFiles) {
        Result result = this.securityService.checkAnonymService();
        if (result.getResultCode() != 0)
            return ResponseEntity.status(result.getResultCode()).build();
        log.info("tpkgout-api/inner-file tpkgOutId:{}, tpkgOutFileApiDto:{}", tpkgOutId, tpkgOutFileApiDto);
        try {
            // Both arrays are passed as received; the service decides how descriptors and uploaded
            // files correspond.
            return ResponseEntity.status(HttpStatus.OK).body(tpkgOutAPIService.addInnerFilesResult(tpkgOutId, tpkgOutFileApiDto, innerFiles));
        } catch (PluginSkziRequestException e) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(e.getMessage());
        }
    }

    @ApiOperation(value = "Завершение формирования упаковки в хранилище исходящих упаковок", notes = "возвращает json сформированной упаковки")
    @PostMapping("/pack")
    public ResponseEntity<?> packTpkgOut(@RequestParam("tpkgOutId") Long tpkgOutId, @RequestParam(value = "dispatchMethod", required = false) Integer dispatchMethod){
        Result result = this.securityService.checkAnonymService();
        if (result.getResultCode() != 0)
            return ResponseEntity.status(result.getResultCode()).build();
        log.info("tpkgout-api/pack tpkgOutId:{}, dispatchMethod:{}", tpkgOutId, dispatchMethod);
        // dispatchMethod is optional and passed as null when omitted.
        return ResponseEntity.status(HttpStatus.OK).body(tpkgOutAPIService.packTpkgOutResult(tpkgOutId, dispatchMethod));
    }

    @ApiOperation(value = "Завершение формирования упаковки в хранилище исходящих упаковок и отправка", notes = "возвращает json сформированной упаковки")
    @PostMapping("/pack-send")
    public ResponseEntity<?> packTpkgOutAndSend(@RequestParam Long tpkgOutId,
                                                @RequestParam(value = "dispatchMethod", required = false) Integer dispatchMethod,
                                                @RequestParam(value = "subject", required = false) String subject,
                                                @RequestParam(value = "routeOut", required = false) String routeOut,
                                                @RequestParam(value = "lkEpvvConnectionParamsName", required = false) String lkEpvvConnectionParamsName) {
        Result result = this.securityService.checkAnonymService();
        if (result.getResultCode() != 0)
            return ResponseEntity.status(result.getResultCode()).build();
        log.info("POST tpkgout-api/pack-send tpkgOutId:{}, dispatchMethod:{}, subject:{}, routeOut:{}, lkEpvvConnectionParamsName:{}", tpkgOutId, dispatchMethod, subject, routeOut, lkEpvvConnectionParamsName);
        // As in pack, no exception is caught here.
        return ResponseEntity.status(HttpStatus.OK).body(tpkgOutAPIService.packTpkgOutAndSendResult(tpkgOutId, dispatchMethod, subject, routeOut, lkEpvvConnectionParamsName));
    }

    @PutMapping("/delegate")
    @ApiOperation("Делегирование прав на упаковки по списку пользователей и префиксу имени файла упаковки для задачи.")
    public Result delegate(@RequestParam("usersAccess") String[] usersAccess,
                     @RequestParam("prefix") String prefix,
                     @RequestParam("tpkgTaskId") Integer  tpkgTaskId) {
        log.info("PUT tpkgout-api/delegate: prefix = {}; tpkgTaskId = {}; usersAccess = {}; ", prefix, tpkgTaskId, usersAccess);
        // The service takes the arguments in the order prefix, task id, users, which differs from
        // the order of this method's parameters.
        return tpkgOutAccessService.delegate(prefix, tpkgTaskId, usersAccess);
    }

    @PutMapping("/revoke")
    @ApiOperation("Отзыв прав на упаковки по списку пользователей и префиксу имени файла упаковки для задачи.")
    public Result revoke(@RequestParam("usersAccess") String[] usersAccess,
                         @RequestParam("prefix") String prefix,
                         @RequestParam("tpkgTaskId") Integer  tpkgTaskId) {
        log.info("PUT tpkgout-api/revoke: prefix = {}; tpkgTaskId = {}; usersAccess = {}; ", prefix, tpkgTaskId, usersAccess);
        // Returns the access service's Result as the body without a gate, as delegate does.
        return tpkgOutAccessService.revoke(prefix, tpkgTaskId, usersAccess);
    }

    //endregion
}
