/*
 * Spring REST controller under the "orders" path that reads stored asynchronous orders and their
 * state reference list, and accepts POST requests that start asynchronous work on incoming and
 * outgoing transport packages. Each POST handler first calls
 * deltaSecurityService.checkAnonymService(). A result code of 0 lets the request continue: the
 * handler logs the parameters, hands them to the matching service, and wraps the returned Result
 * in HTTP 200. Any other code ends the request at once with that code as the HTTP status. The two
 * GET handlers skip this check and return the service Result directly as the response body.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutApiDto;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.tpkg.AsyncOrdersService;
import ru.ixravik.uc.uccontainer.service.tpkg.AsyncTpkgInApiService;
import ru.ixravik.uc.uccontainer.service.tpkg.AsyncTpkgOutApiService;

/**
 * Swagger metadata that puts all handlers of this controller under one tag in the generated API
 * documentation.
 */
@SwaggerDefinition(
    tags = @Tag(description = "Асинхронные запросы", name = "Асинхронные запросы")
)
@Api(value = "Асинхронные запросы", tags = "Асинхронные запросы")
@RestController
@RequestMapping("orders")
public class AsyncOrdersController {

    /**
     * Incoming requests and their parameters are logged at info level. Service results are logged
     * at debug level, so they appear only when debug logging is enabled.
     */
    private static final Logger log = LoggerFactory.getLogger(AsyncOrdersController.class);

    /**
     * Handles the request that receives incoming packages. It is the only service here whose
     * InputParameterException is caught and mapped to a response.
     */
    private final AsyncTpkgInApiService asyncTpkgInApiService;

    /**
     * Shared by all three outgoing-package endpoints: create-send, send and pack-send.
     */
    private final AsyncTpkgOutApiService asyncTpkgOutApiService;

    /**
     * Checked at the start of every POST handler, before anything is logged or delegated.
     */
    private final DeltaSecurityService deltaSecurityService;

    /**
     * Serves the two read-only GET endpoints.
     */
    private final AsyncOrdersService asyncOrdersService;

    /**
     * Returns the reference list of order states as the service's Result, with no security check.
     */
    @ApiOperation(value = "Справочник статусов запросов")
    @GetMapping("/states")
    public Result getOrdersStates() {
        log.debug("get orders/states");
        return asyncOrdersService.getOrderStates();
    }

    /**
     * The id is bound from the path as a Long. The service's Result is returned unchanged, with no
     * security check and no status mapping.
     */
    @ApiOperation(value = "Получение заявки/запроса", notes = "Возвращает json заявки/запроса", response = Result.class)
    @GetMapping("/{id}")
    public Result getOrder(@PathVariable Long id) {
        log.info("GET orders/{} ", id);
        return asyncOrdersService.getAsyncOrder(id);
    }

    /**
     * All of dateCreateFrom, dateCreateTo, taskId, typeId, receiveMethodId and route are required.
     * The two dates must be ISO date-time strings such as 2020-01-31T10:15:30. The remaining
     * parameters may be omitted and then reach the service as null.
     */
    @ApiOperation(value = "Заявка на получение входящих транспортных упаковок")
    @PostMapping("tpkgin-api/receive")
    public ResponseEntity<Object> receiveTpkgIn(
                                                    @RequestParam("dateCreateFrom")
                                                    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
                                                    LocalDateTime dateCreateFrom,
                                                    @RequestParam("dateCreateTo")
                                                    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
                                                    LocalDateTime dateCreateTo,
                                                    @RequestParam("taskId") Integer taskId,
                                                    @RequestParam("typeId") Integer typeId,
                                                    @RequestParam("receiveMethodId") Integer receiveMethodId,
                                                    @RequestParam("route") String route,
                                                    @RequestParam(value = "prefix", required = false) String prefix,
                                                    @RequestParam(value = "extension", required = false) String extension,
                                                    @RequestParam(value = "keyName", required = false) String keyName,
                                                    @RequestParam(value = "lkEpvvConnectionParamsName", required = false) String lkEpvvConnectionParamsName,
                                                    @RequestParam(value = "waitTime", required = false) Integer waitTime
    ) {
        // The security result is reused as the status source. For example, a result code of 0
        // continues, while a non-zero code becomes the response status with an empty body, and the
        // service is never called.
        Result result = deltaSecurityService.checkAnonymService();
        if(result.getResultCode() != 0) {
            return ResponseEntity.status(result.getResultCode()).build();
        }
        // Parameters are logged only after the security check passes, so rejected requests leave
        // no info entry. The log labels waitTime in milliseconds.
        log.info("POST orders/tpkgin-api/receive: dateCreateFrom={}, dateCreateTo={}, taskId={}, typeId={}, receiveMethodId={}, route={}, prefix={}, extension={}, keyName={}, lkEpvvConnectionParamsName={}, waitTime={}ms ",dateCreateFrom , dateCreateTo , taskId , typeId , receiveMethodId , route , prefix , extension , keyName , lkEpvvConnectionParamsName, waitTime );
        // Only InputParameterException is caught, and it becomes a 400 response whose body is the
        // exception message. The return type is ResponseEntity<Object> so the body can be either a
        // Result or that String. Any other exception leaves the method uncaught.
        try {
            result = asyncTpkgInApiService.receiveTpkgIn(dateCreateFrom, dateCreateTo, taskId, typeId, receiveMethodId, route, prefix, extension, keyName, lkEpvvConnectionParamsName, waitTime);
            log.debug("result POST orders/tpkgin-api/receive: {}", result);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (InputParameterException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
        }
    }

    /**
     * Multipart request. tpkgOutApiDto is a part bound by the part name taken from the parameter.
     * innerFiles is a required array of file parts. lkEpvvConnectionParamsName is an optional
     * part, while waitTime is an ordinary request parameter.
     */
    @ApiOperation(value = "Заявка на создание упаковки в хранилище исходящих упаковок и отправку")
    @PostMapping("/tpkgout-api/create-send")
    public ResponseEntity<Object> createTpkgOutAndSend(
        @RequestPart TpkgOutApiDto tpkgOutApiDto,
        @RequestPart("innerFiles") MultipartFile[] innerFiles,
        @RequestPart(value = "lkEpvvConnectionParamsName", required = false) String lkEpvvConnectionParamsName,
        @RequestParam(value = "waitTime", required = false) Integer waitTime

    ) {
        // The same gate as the other POST handlers: a non-zero code from the check is returned as
        // the HTTP status with no body.
        Result result = deltaSecurityService.checkAnonymService();
        if(result.getResultCode() != 0) {
            return ResponseEntity.status(result.getResultCode()).build();
        }
        log.info("POST orders/tpkgout-api/create-send tpkgOutApiDto:{}, lkEpvvConnectionParamsName:{}, waitTime={}ms ",tpkgOutApiDto, lkEpvvConnectionParamsName, waitTime );
        // No exception mapping here, so a failure inside the service is not turned into a 400 by
        // this handler.
        result = asyncTpkgOutApiService.createTpkgOutAndSend(tpkgOutApiDto, innerFiles, lkEpvvConnectionParamsName, waitTime);
        log.debug("result POST orders/tpkgout-api/create-send: {}", result);
        return ResponseEntity.status(HttpStatus.OK).body(result);
    }

    /**
     * Sends a package that has already been formed, identified by tpkgOutId, which is required and
     * bound as an Integer. All other parameters are optional and passed through as null when
     * absent.
     */
    @ApiOperation(value = "Заявка на отправку сформированной упаковки.")
    @PostMapping("/tpkgout-api/send")
    public ResponseEntity<Object> send(
        @RequestParam Integer tpkgOutId,
        @RequestParam(value = "dispatchMethod", required = false) Integer dispatchMethod,
        @RequestParam(value = "subject", required = false) String subject,
        @RequestParam(value = "routeOut", required = false) String routeOut,
        @RequestParam(value = "lkEpvvConnectionParamsName", required = false) String lkEpvvConnectionParamsName,
        @RequestParam(value = "waitTime", required = false) Integer waitTime
    ) {
        Result result = deltaSecurityService.checkAnonymService();
        if (result.getResultCode() != 0) {
            return ResponseEntity.status(result.getResultCode()).build();
        }
        // The log label "route" refers to the routeOut parameter.
        log.info("POST orders/tpkgout-api/send: " +
                "tpkgOutId = {}; " +
                "dispatchMethod = {}; " +
                "subject = {}; " +
                "route = {}; " +
                "lkEpvvConnectionParamsName = {}, " +
                "waitTime={}ms",
            tpkgOutId, dispatchMethod, subject, routeOut, lkEpvvConnectionParamsName, waitTime);
        result = asyncTpkgOutApiService.send(tpkgOutId, dispatchMethod, subject, routeOut, lkEpvvConnectionParamsName, waitTime);
        log.debug("result POST orders/tpkgout-api/send: {}", result);
        return ResponseEntity.status(HttpStatus.OK).body(result);
    }

    /**
     * Bound to both "/tpkgout-api/pack-send" and "/pack-send", so clients may use either path.
     * tpkgOutId is a Long here, whereas send binds it as an Integer.
     */
    @ApiOperation(value = "Заявка на завершение формирования упаковки в хранилище исходящих упаковок и отправка",
        notes = "Заявка содержит json с result c json сформированной упаковки")
    @PostMapping({"/tpkgout-api/pack-send", "/pack-send"})
    public ResponseEntity<Object> packTpkgOutAndSend(
            @RequestParam Long tpkgOutId,
            @RequestParam(value = "dispatchMethod", required = false) Integer dispatchMethod,
            @RequestParam(value = "subject", required = false) String subject,
            @RequestParam(value = "routeOut", required = false) String routeOut,
            @RequestParam(value = "lkEpvvConnectionParamsName", required = false) String lkEpvvConnectionParamsName,
            @RequestParam(value = "waitTime", required = false) Integer waitTime
    ) {
        Result result = deltaSecurityService.checkAnonymService();
        if (result.getResultCode() != 0) {
            return ResponseEntity.status(result.getResultCode()).build();
        }
        log.info("POST orders/tpkgout-api/pack-send tpkgOutId:{}, dispatchMethod:{}, subject:{}, routeOut:{}, lkEpvvConnectionParamsName:{}, waitTime={}ms ", tpkgOutId, dispatchMethod, subject, routeOut, lkEpvvConnectionParamsName, waitTime);
        // Delegates to packTpkgOutAndSendResult. The service Result is returned with 200
        // regardless of its own result code.
        result = asyncTpkgOutApiService.packTpkgOutAndSendResult(tpkgOutId, dispatchMethod, subject, routeOut, lkEpvvConnectionParamsName, waitTime);
        log.debug("result POST orders/tpkgout-api/pack-send: {}", result);
        return ResponseEntity.status(HttpStatus.OK).body(result);
    }

    /**
     * Constructor injection of the four services into final fields. Every handler relies on these
     * fields being set.
     */
    public AsyncOrdersController(final AsyncTpkgInApiService asyncTpkgInApiService, final AsyncTpkgOutApiService asyncTpkgOutApiService, final DeltaSecurityService deltaSecurityService, final AsyncOrdersService asyncOrdersService) {
        this.asyncTpkgInApiService = asyncTpkgInApiService;
        this.asyncTpkgOutApiService = asyncTpkgOutApiService;
        this.deltaSecurityService = deltaSecurityService;
        this.asyncOrdersService = asyncOrdersService;
    }

}
