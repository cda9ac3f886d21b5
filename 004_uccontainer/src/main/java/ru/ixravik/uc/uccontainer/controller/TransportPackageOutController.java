/*
 * Exposes the outgoing transport package operations as REST endpoints under the
 * transport-package-out path, and hands each call to one of eight injected services. Read
 * endpoints such as listing, counting, lookups and reference lists pass their parameters straight
 * through. Most write and download endpoints first call checkOperatorAccess and stop early when
 * its result code is not zero. Endpoints that return Result send that denial Result back as it is.
 * Endpoints that return ResponseEntity turn the denial into a 403 whose body is the denial
 * message. The controller holds no state of its own beyond its logger and its injected services.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import javassist.NotFoundException;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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

import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.ResultDE;
import ru.ixravik.uc.uccontainer.model.dto.UserAccessTpkgOutDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.MoveTaLkService;
import ru.ixravik.uc.uccontainer.service.SendingToDirectoryService;
import ru.ixravik.uc.uccontainer.service.tpkg.ArchiveService;
import ru.ixravik.uc.uccontainer.service.tpkg.TaLkService;
import ru.ixravik.uc.uccontainer.service.tpkg.TpkgOutService;
import ru.ixravik.uc.uccontainer.service.tpkg.TpkgOutUiService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageOutService;

/**
 * Every mapping below is relative to the transport-package-out prefix. Lombok's
 * RequiredArgsConstructor builds a constructor over the final fields, so Spring injects all
 * services through that single constructor.
 */
@Api(value = "Управление исходящими транспортными пакетами",
        tags = {"Работа с исходящими транспортными пакетами"})
@RestController("Контроллер исходящих пакетов")
@RequestMapping("transport-package-out")
@RequiredArgsConstructor
public class TransportPackageOutController {

    private static final Logger log = LoggerFactory.getLogger(TransportPackageOutController.class);

    // These services are set once at construction and never reassigned. Adding a new final field
    // here automatically adds it to the generated constructor.
    private final TaLkService taLkService;
    private final TpkgOutService tpkgOutService;
    private final MoveTaLkService moveTaLkService;
    private final DeltaSecurityService deltaSecurityService;
    private final TransportPackageOutService transportPackageOutService;
    private final SendingToDirectoryService sendingToDirectoryService;
    private final TpkgOutUiService tpkgOutUiService;
    private final ArchiveService archiveService;


    @ApiOperation(value = "Возвращает транспортный пакет по идентификатору",
            notes = "Транспортный пакет", response = Result.class)
    @GetMapping(value = "{tpkgId}")
    public Result getTransportEnvelope(
            @PathVariable(name = "tpkgId")
            @ApiParam(name = "tpkgId", value ="Идентификатор пакета uncl_core.tpkg_out.id", example = "1")
            Integer tpkgId
    ) {
        log.debug("get transport-package-out/{}", tpkgId);
        // Only the path variable is logged before the service call. The service alone decides what
        // comes back for an unknown id.
        return tpkgOutUiService.getTransportEnvelope(tpkgId);
    }

    // This method shares its name with the count endpoint below and differs from it only in its
    // parameters. The filters it accepts are the same as the count endpoint's, so a list page and
    // its total can be requested with identical criteria.
    @ApiOperation(value = "Возвращает список всех транспортных пакетов с фильтрацией",
            notes = "Список всех транспортных пакетов с фильтрацией", response = Result.class)
    @GetMapping(value = "transport-packages")
    public Result getTransportEnvelopes(
            @RequestParam(value = "name", required = false)
            @ApiParam(name = "name", value = "Имя файла или часть имени. uncl_core.tpkg_out.name", example = "TK_800PZ")
            String name,

            @RequestParam(value = "plugins", required = false)
            @ApiParam(name = "plugins", value = "Идентификаторы расширений", example = "[325476]")
            String[] plugins,

            @RequestParam(value = "dateCreate", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
            @ApiParam(name = "dateCreate", value = "Дата и время создания", example = "2023-05-17'T'12:02:01")
            LocalDateTime dateCreate,

            @RequestParam(value = "packageTypes", required = false)
            @ApiParam(name = "packageTypes", value = "Идентификаторы типов упаковок uncl_core.tpkg_out_type.id")
            String[] packageTypes,

            @RequestParam(value = "states", required = false)
            @ApiParam(name = "states", value = "Идентификаторы статусов упаковок uncl_core.tpkg_out_state.id")
            String[] states,

            @RequestParam(value = "pageIndex", required = false, defaultValue = "")
            @ApiParam(name = "pageIndex", value = "Нормер страницы. Для пагинации.", example = "1")
            Integer pageIndex,

            @RequestParam(value = "pageSize", required = false, defaultValue = "")
            @ApiParam(name = "pageSize", value = "количества строк на странице. Для пагинации.", example = "10")
            Integer pageSize
    ) {
        // The arrays are passed to SLF4J as arguments, so their contents may not appear in
        // readable form in the log.
        log.debug("GET transport-package-out/transport-packages name:{}, plugins:{}, dateCreate:{}, packageTypes:{}, states:{}, pageIndex:{}, pageSize:{}",
                name, plugins, dateCreate, packageTypes, states, pageIndex, pageSize);
        // The service takes pageSize before pageIndex, which is the reverse of the order declared
        // in this method. Keep that order if you edit the call. With defaultValue set to the empty
        // string, Spring converts a missing pageIndex or pageSize to null for an Integer, so the
        // service must accept null paging values.
        return tpkgOutUiService.getTransportEnvelopes(name, plugins, dateCreate, packageTypes, states,
                pageSize, pageIndex);
    }

    // This overload returns only the number of packages matching the filters, with no paging. The
    // count therefore matches the full result set that the list endpoint splits into pages.
    @ApiOperation(value = "Возвращает количество транспортных пакетов на основе фильтрации",
            notes = "Количество транспортных пакетов на основе фильтрации", response = Result.class)
    @GetMapping(value = "transport-packages/count")
    public Result getTransportEnvelopes(
            @RequestParam(value = "name", required = false)
            @ApiParam(name = "name", value = "Имя файла", example = "TK_800PZ_KO-1111_2023-05-15T14-06-11-005.xml")
            String name,

            @RequestParam(value = "plugins", required = false)
            @ApiParam(name = "plugins", value = "Идентификаторы расширений", example = "[325476]")
            String[] plugins,

            @RequestParam(value = "dateCreate", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
            @ApiParam(name = "dateCreate", value = "Дата и время создания", example = "2023-05-17'T'12:02:01")
            LocalDateTime dateCreate,

            @RequestParam(value = "packageTypes", required = false)
            @ApiParam(name = "packageTypes", value = "Идентификаторы типов упаковок uncl_core.tpkg_out_type.id")
            String[] packageTypes,

            @RequestParam(value = "states", required = false)
            @ApiParam(name = "states", value = "Идентификаторы статусов упаковок uncl_core.tpkg_out_state.id")
            String[] states
    ) {
        log.debug("GET transport-package-out/transport-packages/count name:{}, plugins:{}, dateCreate:{}, packageTypes:{}, states:{}",
                name, plugins, dateCreate, packageTypes, states);
        return tpkgOutUiService.getTransportEnvelopesCount(name, plugins, dateCreate, packageTypes, states);
    }

    @ApiOperation(value = "Удаление транспортных пакетов",
            notes = "Удаление транспортных пакетов", response = Result.class)
    @DeleteMapping(value = "transport-packages")
    public Result deleteTransportEnvelope(
            @RequestParam(value ="ids")
            @ApiParam(name = "ids", value ="Идентификаторы пакетов uncl_core.tpkg_out.id", example = "[1,2]")
            Integer[] ids
    ) {
        // The ids are logged before the access check, so denied delete attempts also appear in the
        // log. The ids parameter is required, so Arrays.asList never gets a null array here.
        log.info("DELETE transport-package-out/transport-packages: ids={}", Arrays.asList(ids));
        // A result code of zero means the operator may proceed. Any other code is returned to the
        // caller unchanged, and the delete service is never reached.
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0 ){
            log.warn(result.getMessage());
            return result;
        }
        return tpkgOutService.deleteTpkgOut(ids);
    }

    @ApiOperation(value = "Проверка параметров до создания транспортного пакета по идентификаторам таблицы report.",
            notes = "Параметры выполнения упаковки", response = Result.class)
    @GetMapping(value = "check-parameters")
    public Result checkParameters(
            @RequestParam(value ="ids", required = false)
            @ApiParam(name = "ids", value ="Идентификаторы пакетов uncl_core.tpkg_out.id", example = "[1,2]")
            Integer[] ids,

            @RequestParam(value ="packageTypeId", required = false)
            @ApiParam(name = "packageTypeId", value ="Идентификаторы типов пакетов uncl_core.tpkg_out_type.id", example = "1")
            Integer packageTypeId
    ) {
        // Both parameters are optional. When ids is missing it is null, and Arrays.asList would
        // throw on a null array, so the log shows an empty string instead.
        log.info("GET transport-package-out/check-parameters: ids={}, packageTypeId={}",
                ids != null ? Arrays.asList(ids) : "", packageTypeId);
        // No access check is made before parameters are checked. The service receives ids and
        // packageTypeId exactly as bound, including null.
        return tpkgOutUiService.checkParameters(ids, packageTypeId);
    }

    @ApiOperation(value = "Возвращает список статусов транспортных пакетов",
            notes = "Список статусов транспортных пакетов", response = Result.class)
    @GetMapping(value = "transport-package-states")
    public Result getTransportEnvelopesStatuses() {

        // This endpoint and the next three take no input and simply forward the reference list
        // that transportPackageOutService returns.
        return transportPackageOutService.getTransportEnvelopesStatuses();

    }

    @ApiOperation(value = "Возвращает список типов упаковок",
            notes = "Список типов упаковок", response = Result.class)
    @GetMapping(value = "package-types")
    public Result getPackageTypes() {

        return transportPackageOutService.getPackageTypes();
    }

    @ApiOperation(value = "Возвращает список вариантов упаковки",
            notes = "Список вариантов упаковки", response = Result.class)
    @GetMapping(value = "package-options")
    public Result getPackageOptions() {

        return transportPackageOutService.getPackageOptions();
    }

    @ApiOperation(value = "Возвращает список источников информации для создания упаковки",
            notes = "Список источников информации", response = Result.class)
    @GetMapping(value = "report-sources")
    public Result getReportSources() {
        return transportPackageOutService.getReportSources();
    }

    // This method shares its name with the file-count endpoint that follows and differs from it
    // only in its parameters.
    @ApiOperation(value = "Возвращает список файлов указанного транспортного пакета",
            notes = "Список файлов транспортного пакета", response = Result.class)
    @GetMapping(value = "transport-package-files/{tpkgId}")
    public Result getTransportEnvelopeFiles(
            @PathVariable(name = "tpkgId")
            @ApiParam(name = "tpkgId", value ="Идентификатор пакета uncl_core.tpkg_out.id", example = "1")
            Integer tpkgId,

            @RequestParam(value = "pageSize", required = false, defaultValue = "")
            @ApiParam(name = "pageSize", value = "Количество строк на странице", example = "10")
            Integer pageSize,

            @RequestParam(value = "pageIndex", required = false, defaultValue = "")
            @ApiParam(name = "pageIndex", value = "Номер страницы", example = "1")
            Integer pageIndex
            ){
        // Here the call order pageSize then pageIndex matches the order the parameters are
        // declared in. As with the package list, a missing paging value arrives as null.
        return tpkgOutUiService.getTransportEnvelopeFiles(tpkgId, pageSize, pageIndex);
    }

    @ApiOperation(value = "Возвращает количество упакованных файлов",
            notes = "Количество упакованных файлов", response = Result.class)
    @GetMapping(value = "transport-package-files/{tpkgId}/count")
    public Result getTransportEnvelopeFiles(
            @PathVariable(name = "tpkgId")
            @ApiParam(name = "tpkgId", value ="Идентификатор пакета uncl_core.tpkg_out.id", example = "1")
            Integer tpkgId
    ) {
        // This returns the total number of files in the package without paging, for use beside the
        // paged file list above.
        return tpkgOutUiService.getTransportEnvelopeFilesCount(tpkgId);
    }

    @ApiOperation(value = "Возвращает список подписантов указанного транспортного пакета",
            notes = "Список подписантов транспортного пакета", response = Result.class)
    @GetMapping(value = "signers/{tpkgId}")
    public Result getTpkgOutSigners(
            @PathVariable(name = "tpkgId")
            @ApiParam(name = "tpkgId", value ="Идентификатор пакета uncl_core.tpkg_out.id", example = "1")
            Integer tpkgId
    ) {
        // The signer list is fetched for the given package id without an operator check.
        return tpkgOutUiService.getTpkgOutSigners(tpkgId);
    }

    @ApiOperation(value = "Удаление МЧД из упаковки",
        response = Result.class)
    @DeleteMapping(value = "mchd")
    public Result deleteTpkgOutSignMchds(
            @RequestParam(value = "mchdIds")
            @ApiParam(name = "mchdIds", value = "Идентификаторы МЧД", example = "[1,2]")
            Long[] mchdIds
    ) {
        // Only the number of ids is logged, not the ids themselves. mchdIds is required, so
        // reading its length cannot hit a null array.
        log.info("deleteTpkgOutSignMchds:{} ", mchdIds.length);
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0 ){
            log.warn(result.getMessage());
            return result;
        }
        // The array of ids is handed over as received. Duplicates or unknown ids are left for the
        // service to handle.
        return tpkgOutUiService.deleteMchds(mchdIds);
    }

    @ApiOperation(value = "Добавление МЧД к подписи упаковки",
            response = Result.class)
    @PostMapping(value = "/mchd",
            consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public Result addTpkgOutSignMchds(
            @RequestParam("tpkgOutSignId")
            @ApiParam(name = "tpkgOutSignId", value = "id подписи упаковки")
            Long tpkgSignId,

            @RequestPart("files")
            @ApiParam(name = "files", value = "Файлы МЧД")
            MultipartFile[] multipartFiles
    ) {
        log.info("addTpkgOutSignMchds, tpkgSignId:{}, files:{}", tpkgSignId, multipartFiles);
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0 ){
            log.warn(result.getMessage());
            return result;
        }
        // The signature id and all uploaded files go to the service in one call, and only after
        // the access check has passed.
        return tpkgOutUiService.addMchds(tpkgSignId, multipartFiles);
    }

    @ApiOperation(value = "Отправка ТК в файловую директорию",
            notes = "Отправка ТК в файловую директорию", response = Result.class)
    @PostMapping(value = "sending-via-disk")
    public Result sendingViaDisk(
            @RequestParam("ids")
            @ApiParam(name = "ids", value = "Идентификаторы упаковок uncl_core.tpkg_out.id")
            List<Integer> ids,

            @RequestParam("path")
            @ApiParam(name = "path", value = "Директория отправки")
            String path
    ) {
        // The target directory comes from the client and is logged together with the package ids
        // before the access check.
        log.info("POST transport-package-out/sending-via-disk: ids={}, path={}", ids, path);

        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0 ){
            log.warn(result.getMessage());
            return result;
        }
        // The whole id list and the path are handed to the directory service. The Result it
        // returns is what the caller receives.
        return sendingToDirectoryService.sendToDirectory(ids, path);
    }

    @ApiOperation(value = "Скачивание сформированных ТК",
            notes = "Скачивание сформированных ТК", response = Result.class)
    @GetMapping(value = "download-packages")
    public ResponseEntity<Object> downloadTk(
            @RequestParam("ids")
            @ApiParam(name = "ids", value = "Идентификаторы упаковок uncl_core.tpkg_out.id")
            List<Integer> ids
    ) {
        log.info("GET transport-package-out/download: ids={}", ids);
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0 ){
            log.warn(result.getMessage());
            // Unlike the Result endpoints, a denied download gets HTTP 403 with only the message
            // string as its body.
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(result.getMessage());
        }
        return transportPackageOutService.downloadOutPackage(ids);
    }

    @ApiOperation(value = "Получение сформированных, но незашифрованных ТАЛК",
            notes = "Получение сформированных, но незашифрованных ТАЛК", response = Result.class)
    @GetMapping(value = "no-encrypted")
    public ResponseEntity<Object> getNoEncrypted(
            @RequestParam("ids")
            @ApiParam(name = "ids", value = "Идентификаторы упаковок uncl_core.tpkg_out.id")
            List<Integer> ids
    ) {
        log.info("GET transport-package-out/no-encrypted: ids={}", ids);

        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0 ){
            log.warn(result.getMessage());
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(result.getMessage());
        }
        // The response from taLkService is returned unchanged, so its status, headers and body are
        // all set by that service.
        return taLkService.getNoEncrypted(ids);
    }

    @ApiOperation(value = "Загрузка сформированных Транспортных Конвертов в Дельту",
            notes = "Загрузка сформированных Транспортных Конвертов в Дельту", response = Result.class)
    @PostMapping(value = "upload-ready-tk")
    public Result uploadReadyTK(
            @RequestPart("files")
            @ApiParam(name = "files", value = "Файлы ТК")
            MultipartFile[] multipartFiles
    ) {
        log.info("POST transport-package-out/upload-ready-tk");
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0 ){
            log.warn(result.getMessage());
            return result;
        }
        return transportPackageOutService.uploadReadyTK(multipartFiles);
    }

    @ApiOperation(value = "Загрузка сформированного ТК или загрузка ТА ЛК для подписания в Дельту. Рест для фронта.",
            notes = "Загрузка сформированного ТК или загрузка ТА ЛК для подписания в Дельту.", response = Result.class)
    @PostMapping(value = "upload-ta")
    public Result uploadTa(
            @RequestPart("file")
            @ApiParam(name = "file", value = "Файл ТК или ТА ЛК")
            MultipartFile multipartFile
    ) {
        log.info("POST transport-package-out/upload-ta");
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0 ){
            log.warn(result.getMessage());
            return result;
        }
        // The single uploaded file goes to moveTaLkService rather than transportPackageOutService,
        // which handles the batch upload above.
        return moveTaLkService.uploadTA(multipartFile);
    }

    @ApiOperation(value = "Скачивание файлов содержимого ТК (отчеты и сопр. файлы) для сетевой версии",
            response = Result.class)
    @GetMapping(value = "download-files-net")
    public ResponseEntity<Object> downloadFilesNet(
            @RequestParam("ids")
            @ApiParam(name = "ids", value = "Идентификаторы файлов uncl_core.tpkg_out_file.id")
            Integer[] ids
    ) {
        // Arrays.toString is used because ids is an array, and it produces a readable list in the
        // log.
        log.info("GET transport-package-out/download-files-net: ids={}", Arrays.toString(ids));
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0 ){
            log.warn(result.getMessage());
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(result.getMessage());
        }
        return transportPackageOutService.downloadFilesNet(ids);
    }

    @ApiOperation(value = "Получение пути к директории отправки",
            response = Result.class)
    @GetMapping(value = "send-path")
    public Result getSendPath() {
        log.info("GET transport-package-out/send-path");
        // The send path is returned to any caller without an access check.
        return transportPackageOutService.getSendPath();
    }

    @ApiOperation(value = "Получение справочника маршрутов ЛК"
            , response = Result.class)
    @GetMapping(value = "pc-routes")
    public Iterable<PCRoutes> getPCRoutes(
            @RequestParam(value = "tpkgOutId", required = false)
            final Integer tpkgOutId
    ){
        log.debug("GET transport-package-out/pc-routes, tpkgOutId:{}", tpkgOutId);
        // A missing tpkgOutId selects the unfiltered route list. Any value selects the overload
        // scoped to that package. For example, a request with no tpkgOutId calls getPCRoutes(),
        // while tpkgOutId=5 calls getPCRoutes(5).
        if (tpkgOutId == null){
            return transportPackageOutService.getPCRoutes();
        }
        return transportPackageOutService.getPCRoutes(tpkgOutId);
    }

    @ApiOperation("Список всех пользователей с указанием доступа к заданной упаковке")
    @GetMapping(value = "user-access-to-tpkgout")
    public List<UserAccessTpkgOutDto> getUserAccessToTpkgOut(
            @RequestParam(value = "tpkgOutId")
            Integer tpkgOutId
    ){
        log.info("GET transport-package-out/user-access-to-tpkgout: tpkgOutId={}", tpkgOutId);
        // This returns a plain list of DTOs with no Result wrapper, one entry per user as the
        // service builds it.
        return tpkgOutUiService.getUsersAccessToTpkgOut(tpkgOutId);
    }


    @ApiOperation("Изменение доступа пользователей к данной упаковке")
    @PostMapping(value = "user-access-to-tpkgout")
    public Result updateUserAccessToTpkgOut(
            @RequestParam(value = "tpkgOutId")
            Integer tpkgOutId,
            @RequestBody
            List<UserAccessTpkgOutDto> userAccessTpkgOuts
    ){
        log.info("POST transport-package-out/user-access-to-tpkgout: tpkgOutId={}", tpkgOutId);
        return tpkgOutUiService.updateUsersAccessToTpkgOut(tpkgOutId,userAccessTpkgOuts);
    }

    @ApiOperation(value = "Поиск упаковки (guid) по входящему в него отчету (id)")
    @GetMapping(value = "seek-by-report")
    public ResponseEntity<String> seekByReport(
            @RequestParam @ApiParam(value = "id отчета из реестра отчетов (форма Хранение)") final Long reportId ){
        log.info("GET transport-package-out/seek-by-report id:{}", reportId);
        try {
            // A successful lookup returns the service's string directly as a 200 body.
            return ResponseEntity.status(HttpStatus.OK).body(tpkgOutUiService.seekByReport(reportId));
        } catch (NotFoundException e) {
            // NotFoundException, here the javassist type, is caught first because it is a subclass
            // of Exception. It maps to 404 with its message as the body.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        } catch (Exception e) {
            // Any other exception becomes a 500 whose body is only the exception message. A null
            // message gives an empty body.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @ApiOperation(value = "Получение фильтров - списков значений для полей формы Исходящие (React)")
    @GetMapping(value = "filters")
    public Result getFiltersValue(
            @RequestParam(name = "archived", required = false,
                    defaultValue = "false")
            final boolean archived
    ){
        log.debug("get transport-package-out/filters");
        return tpkgOutUiService.getFilters(archived);
    }

    @ApiOperation(value = "Массив исходящих транспортных архивов, конвертов (упаковок) (React)",
            notes = "Возвращает список ТА ЛК, ТК, ТА ФОИВ",
            response = Result.class)
    @PutMapping(value = "tpkg-out")
    public Result getOes(
            @RequestParam(name = "skip", required = false)
            Long skip,

            @RequestParam(name = "take", required = false)
            Long take,

            @RequestParam(name = "requireTotalCount", required = false, defaultValue = "true")
            Boolean requireTotalCount,

            @RequestParam(name = "archived", required = false,
            defaultValue = "false") final boolean archived,

            @RequestBody(required = false)
            final UiParams uiParams
    ) {
        log.info("put transport-package-out/tpkg-out skip:{}, take:{}, requireTotalCount:{}, uiParams:{}, archived:{}",
                skip, take, requireTotalCount, uiParams, archived);
        // The list query runs first, and its result is wrapped in ResultDE. The count query is a
        // separate call using the same uiParams and archived values, so both queries see the same
        // filter.
        final ResultDE resultDE = new ResultDE(tpkgOutUiService.getTpkgOutDtoList(skip, take, uiParams, archived));
        // requireTotalCount defaults to true, so the total is computed unless the client
        // explicitly sends false. The null check covers a Boolean that is still null.
        if (requireTotalCount != null && requireTotalCount) {
            // totalCount takes an int, so the count from getCountTpkgOut is narrowed with
            // intValue().
            resultDE.setTotalCount(tpkgOutUiService.getCountTpkgOut(uiParams, archived).intValue());
        }
        return resultDE;
    }

    @ApiOperation(value = "Архивирование исходящих транспортных пакетов",
            notes = "Архивирование транспортных пакетов", response = Result.class)
    @PutMapping(value = "archive")
    public Result archTpkgOuts(
            @RequestParam(value ="ids")
            @ApiParam(name = "ids", value ="Идентификаторы пакетов uncl_core.tpkg_out.id", example = "[1,2]")
            final Integer[] ids
    ) {
        // Like delete, this logs the required ids before the access check runs.
        log.info("PUT transport-package-out/archive: ids={}", Arrays.asList(ids));
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0 ){
            log.warn(result.getMessage());
            return result;
        }
        // Archiving and restoring are handled by the same archiveService. This endpoint and
        // restore below have the same shape and differ only in the service method they call.
        return archiveService.archTpkgOuts(ids);
    }

    @ApiOperation(value = "Восстановление из архивирова исходящих транспортных пакетов",
            notes = "Восстановление из архива транспортных пакетов", response = Result.class)
    @PutMapping(value = "restore")
    public Result restoreTpkgOuts(
            @RequestParam(value ="ids")
            @ApiParam(name = "ids", value ="Идентификаторы пакетов uncl_core.tpkg_out.id", example = "[1,2]")
            final Integer[] ids
    ) {
        log.info("PUT transport-package-out/restore: ids={}", Arrays.asList(ids));
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0 ){
            log.warn(result.getMessage());
            return result;
        }
        // Once access is granted, the restore call receives the same id array that was logged
        // above.
        return archiveService.restoreTpkgOuts(ids);
    }
}
