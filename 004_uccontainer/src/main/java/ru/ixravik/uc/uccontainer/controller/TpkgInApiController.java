/*
 * Exposes REST endpoints under tpkgin-api for incoming transport packages: a receive action, a
 * filtered list, a download and a delete, plus lookup lists of types, receive methods, tasks,
 * statuses and file states. Receive, list, download and delete each call the DeltaSecurityService
 * anonymous check first, and stop on a non-zero result code before logging or doing any work.
 * Receive, list, download and file-state calls go to TpkgInApiService, while delete and the other
 * lookups go to TransportPackageInService. The controller keeps no state of its own beyond the
 * three injected services.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.tpkg.TpkgInApiService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageInService;

@SwaggerDefinition(tags = @Tag(name = "Входящие упаковки", description = "Входящие упаковки"))
@Api(value="Входящие упаковки", tags = "Входящие упаковки")
@RestController
@RequestMapping("tpkgin-api")
public class TpkgInApiController {

	private static final Logger log = LoggerFactory.getLogger(TpkgInApiController.class);
	
	private final TransportPackageInService transportPackageInService;
	private final TpkgInApiService tpkgInApiService;
	private final DeltaSecurityService securityService;

	/**
	 * Constructor injection lets the three service fields stay final; Spring supplies each bean
	 * once, when the controller is created.
	 */
	@Autowired
	public TpkgInApiController(TransportPackageInService transportPackageInService
			, TpkgInApiService tpkgInApiService
			, DeltaSecurityService securityService) {
		this.transportPackageInService = transportPackageInService;
		this.tpkgInApiService = tpkgInApiService;
		this.securityService = securityService;
	}

	/**
	 * Every parameter without required=false must be present, or Spring rejects the request with
	 * 400 before this method runs. Both dates are parsed as ISO date-time. The optional prefix,
	 * extension, keyName and lkEpvvConnectionParamsName arrive as null when absent and are passed
	 * on unchanged.
	 */
	@ApiOperation(value = "Получение входящих транспортных упаковок")
	@GetMapping("receive")
	public ResponseEntity<?> receiveTpkgIn(
			@RequestParam("dateCreateFrom") @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime dateCreateFrom,
			@RequestParam("dateCreateTo") @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime dateCreateTo,
			@RequestParam("taskId") Integer taskId,
			@RequestParam("typeId") Integer typeId,
			@RequestParam("receiveMethodId") Integer receiveMethodId,
			@RequestParam("route") String route,
			@RequestParam(value = "prefix", required = false) String prefix,
			@RequestParam(value = "extension", required = false) String extension,
			@RequestParam(value = "keyName", required = false) String keyName,
			@RequestParam(value = "lkEpvvConnectionParamsName", required = false) String lkEpvvConnectionParamsName) {

		Result checkAnonymResult = securityService.checkAnonymService();
		// A non-zero code from the anonymous check becomes the HTTP status of an empty response,
		// so the service is never reached. For example, a code of 403 yields a bare 403.
		if(checkAnonymResult.getResultCode() != 0) {
			return ResponseEntity
					.status(checkAnonymResult.getResultCode())
					.build();
		}
		
		log.info("GET /tpkgin-api/receive: dateCreateFrom={}, dateCreateTo={}, taskId={}, typeId={}, receiveMethodId={}, route={}, prefix={}, extension={}, keyName={}, lkEpvvConnectionParamsName={}"
				, dateCreateFrom
				, dateCreateTo					
				, taskId
				, typeId
				, receiveMethodId
				, route
				, prefix
				, extension
				, keyName
				, lkEpvvConnectionParamsName
				);
		
		// Only the two listed exceptions are mapped here. InputParameterException becomes 400 and
		// PluginSkziRequestException becomes 503, each with the exception message as the body. Any
		// other exception leaves this method unhandled.
		try {
			Result receiveResult = tpkgInApiService.receiveTpkgIn(dateCreateFrom, dateCreateTo, taskId, typeId, receiveMethodId, route, prefix, extension, keyName, lkEpvvConnectionParamsName);
			// The Result is sent with 200 whatever its own result code holds, so callers must read
			// the code inside the body.
			return ResponseEntity
					.status(HttpStatus.OK)
					.body(receiveResult);

		} catch (InputParameterException e) {
			return ResponseEntity
					.status(HttpStatus.BAD_REQUEST)
					.body(e.getMessage());
		} catch (PluginSkziRequestException pe) {
			return ResponseEntity
					.status(HttpStatus.SERVICE_UNAVAILABLE)
					.body(pe.getMessage());
		}
	}
	
	/**
	 * Every filter is optional and is passed through as null when absent. ids accepts a
	 * comma-separated or repeated list: ids=3,7 binds to [3, 7].
	 */
	@ApiOperation(value = "Получение списка входящих транспортных упаковок")
	@GetMapping("")
	public Result getTpkgInApiDtoList(
			@RequestParam(value="ids", required = false) List<Integer> ids,
			@RequestParam(value="dateCreateFrom", required = false) @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime dateCreateFrom,
			@RequestParam(value="dateCreateTo", required = false) @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime dateCreateTo,
			@RequestParam(value="typeId", required = false) Integer typeId,
			@RequestParam(value="receiveMethodId", required = false) Integer receiveMethodId,
			@RequestParam(value="stateId", required = false) Integer stateId,
			@RequestParam(value="taskId", required = false) Integer taskId,
			@RequestParam(value="route", required = false) String route){

		Result result = securityService.checkAnonymService();
		// Unlike receive and download, a failed check here returns the check's Result as the body.
		// The HTTP status stays 200 and the code travels inside the body.
		if(result.getResultCode() != 0) {
			return result;
		}

		log.info("GET /tpkgin-api: ids={}, dateCreateFrom={}, dateCreateTo={}, typeId={}, receiveMethodId={}, stateId={}, taskId={}, route={}"
				, ids
				, dateCreateFrom
				, dateCreateTo
				, typeId
				, receiveMethodId
				, stateId
				, taskId
				, route
				);
		return tpkgInApiService.getTpkgInApiDtoList(ids, dateCreateFrom, dateCreateTo, typeId, receiveMethodId, stateId, taskId, route);
	}

	@ApiOperation(value = "Выгрузка входящих транспортных упаковок")
	@GetMapping("download")
	public ResponseEntity<Resource> downloadTpkgIn(
			@RequestParam("ids") List<Integer> ids){
		Result result = securityService.checkAnonymService();
		if(result.getResultCode() != 0) {
			return ResponseEntity
					.status(result.getResultCode())
					.build();
		}
		log.info("GET /tpkgin-api/download: ids={}", ids.toString());
		// ids is required, so it is present when this method runs. The service builds the whole
		// ResponseEntity, including its status, headers and Resource body.
		return tpkgInApiService.downloadInPackages(ids);
	}	

	/**
	 * Uses the same guard pattern as the list endpoint: a non-zero check result is returned as the
	 * body. Deletion goes to TransportPackageInService, not TpkgInApiService.
	 */
	@ApiOperation(value = "Удаление выбранных транспортных упаковок")
 	@DeleteMapping(value="/")
	public Result deleteTransportPackageIn(
			@RequestParam("ids") List<Integer> ids) {
		Result result = securityService.checkAnonymService();
		if(result.getResultCode() != 0) {
			return result;
		}
		log.info("DELETE /tpkgin-api: ids={}", ids.toString());
		return transportPackageInService.deleteTransportPackageIn(ids);
	}
	
	/**
	 * The lookup endpoints below make no anonymous check. They only log and delegate, returning
	 * the service's Result unchanged.
	 */
	@ApiOperation(value = "Получение списка типов упаковки")
	@GetMapping("package-types")
	public Result getPackageTypes() {
		log.info("GET /tpkgin-api/package-types");
		return transportPackageInService.getPackageTypes();
	}

	@ApiOperation(value = "Получение списка способов приёма")
	@GetMapping("receive-methods")
	public Result getReceiveMethods() {
		log.info("GET /tpkgin-api/receive-methods");
		return transportPackageInService.getReceiveMethods();
	}

	@ApiOperation(value = "Получение списка задач")
	@GetMapping("task-codes")
	public Result getPackageTasks() {
		log.info("GET /tpkgin-api/task-codes");
		return transportPackageInService.getPackageTasks();
	}

	@ApiOperation(value = "Получение списка статусов входящей упаковки")
	@GetMapping("statuses")
	public Result getPackageStates() {
		log.info("GET /tpkgin-api/statuses");
		return transportPackageInService.getPackageStates();
	}
	
	/**
	 * Unlike the other lookups, file states come from TpkgInApiService.
	 */
	@ApiOperation(value = "Получение списка статусов файлов внутри входящей упаковки")
	@GetMapping("file-states")
	public Result getFileStates() {
		log.info("GET /tpkgin-api/file-states");
		return tpkgInApiService.getTpkgInFileStates();
	}
}
