/*
 * Exposes the /report-manager WebFlux endpoints for creating, listing, deleting, importing,
 * exporting and saving reports and for managing their attachments. Each handler passes its
 * arguments to ReportManagerService and returns its Mono unchanged. Several handlers read the
 * calling client's host from the exchange through SecurityConfig and write it into the Reactor
 * context under REMOTE_HOST_CTX. Because contextWrite applies to the chain it wraps, the key is
 * visible only inside the service publisher returned by that handler. Both export handlers default
 * the format to xbrl when none is given.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBException;

import liquibase.repackaged.org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;

import ru.ixravik.uc.plugin.conveyor.config.SecurityConfig;
import ru.ixravik.uc.plugin.conveyor.dto.report.ReportHeaderDto;
import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.service.ReportManagerService;

@RequestMapping("/report-manager")
@RestController
public class ReportManagerController {

    private static final Logger log = LoggerFactory.getLogger(ReportManagerController.class);

    @Autowired
    ReportManagerService reportService;

    /**
     * Logs the company, ogrn and date from the header, then creates the report with the caller's
     * host in the Reactor context.
     */
    @PostMapping("/create")
    public Mono<Result> createReport(@RequestBody ReportHeaderDto reportHeader, ServerWebExchange exchange) {
        log.info("Создаётся отчет {}, {}, {}", reportHeader.getCompany(), reportHeader.getOgrn(), reportHeader.getDate());
        return reportService.createReport(reportHeader)
                .contextWrite(Context.of(REMOTE_HOST_CTX, SecurityConfig.getRemoteClientHost(exchange.getRequest()).toString()));
    }

    /**
     * Context key under which each wrapping handler stores the remote client host as a string;
     * code reading that value from the Reactor context must look it up by this same key.
     */
    public static final String REMOTE_HOST_CTX = "remoteHost";

    @DeleteMapping("/delete")
    public Mono<Result> deleteReport(@RequestParam(required = true) String report, ServerWebExchange exchange) {
        log.info("Удаление отчета с id {}", report);
        return reportService.deleteReport(report)
                .contextWrite(Context.of(REMOTE_HOST_CTX, SecurityConfig.getRemoteClientHost(exchange.getRequest()).toString()));


    }

    /**
     * Deletes several reports in one call, taking the ids from the JSON request body, so the
     * DELETE request must carry a body.
     */
    @DeleteMapping("/deletelist")
    public Mono<Result> deleteReportList(@RequestBody(required = true) List<String> reportList, ServerWebExchange exchange) {
        log.info("Удаление отчета с id {}", reportList);
        return reportService.deleteReportList(reportList)
                .contextWrite(Context.of(REMOTE_HOST_CTX, SecurityConfig.getRemoteClientHost(exchange.getRequest()).toString()));

    }


    /**
     * Uploads a multipart file part named file for the given report, with an optional description
     * part.
     */
    @PostMapping("/attachment")
    public Mono<Result> attachFile(@RequestParam(required = true) String report, @RequestPart(name = "file") FilePart file, @RequestPart(required = false) String description) {
        return reportService.attachFile(report, file, description);
    }

    /**
     * Sets a description for the attachment identified by the report and fileName query
     * parameters.
     */
    @PostMapping("/addAttachDesc")
    public Mono<Result> addAttachDesc(@RequestParam(required = true) String report, @RequestParam(name = "fileName") String fileName, @RequestParam(required = false) String description) {
        return reportService.addAttachDesc(report, fileName, description);
    }



    @GetMapping("/attachment")
    public Mono<Result> attachments(@RequestParam(required = true) String report) {
        return reportService.getAttachmentList(report);
    }

    @DeleteMapping("/attachment")
    public Mono<Result> deleteAttachment(@RequestParam(required = true) String report, @RequestParam(required = true) String name) {
        return reportService.deleteAttachment(report, name);
    }

    @PostMapping("/list")
    public Mono<Result> getReportList(@RequestParam(required = false) List<String> organization_guid, @RequestParam(required = false) Integer year, @RequestParam(required = false) String filter, @RequestParam(required = false) Boolean checkSend, @RequestParam(required = false) Integer skip,
                                      @RequestParam(required = false) Integer take, ServerWebExchange exchange) {
        log.info("запрос списка документов " + organization_guid + ", " + year + ", " + filter);
        return reportService.getReportList(organization_guid, year, filter, checkSend, skip, take)
                .contextWrite(Context.of(REMOTE_HOST_CTX, SecurityConfig.getRemoteClientHost(exchange.getRequest()).toString()));
    }


    /**
     * The report id is bound as a Long, so a non-numeric value fails binding before the service is
     * called.
     */
    @GetMapping("/getReport")
    public Mono<Result> getReport(@RequestParam(required = true) Long report) {

        return reportService.getReport(report);
    }

    @PostMapping("/getReportUniqueAttributes")
    public Mono<Result> getReportUniqueAttributes(@RequestBody(required = false) List<String> attributes) {

        return reportService.getReportUniqueAttributes(attributes);
    }

    /**
     * Sends a report to the shell; ext reaches the service as null when absent, with no xbrl
     * default as in export.
     */
    @GetMapping("/send")
    public Mono<Result> sendReportToShell(@RequestParam(required = true) String reportId, @RequestParam(required = false) String ext, ServerWebExchange exchange) {
        return reportService.sendReportToShell(reportId, ext)
                .contextWrite(Context.of(REMOTE_HOST_CTX, SecurityConfig.getRemoteClientHost(exchange.getRequest()).toString()));
    }

    /**
     * Imports a report package from a multipart request holding a reportHeader part bound to
     * ReportHeaderDto and a file part.
     */
    @PostMapping("/import")
    public Mono<Result> importPackage(@RequestPart ReportHeaderDto reportHeader, @RequestPart(name = "file") FilePart file,
                                      ServerWebExchange exchange) {
        return reportService.importReportPackage(reportHeader, file)
                .contextWrite(Context.of(REMOTE_HOST_CTX, SecurityConfig.getRemoteClientHost(exchange.getRequest()).toString()));
    }

    /**
     * Streams one exported report as a ResponseEntity of DataBuffers; ext becomes xbrl when
     * missing or empty, e.g. ?ext= yields xbrl.
     */
    @GetMapping("/export")
    public Mono<ResponseEntity<Flux<DataBuffer>>> export(
            @RequestParam(required = true) String report,
            @RequestParam(required = false) String ext,
            ServerWebExchange exchange
    ) throws IOException, JAXBException {

        if (StringUtils.isEmpty(ext)) ext = "xbrl";
        return reportService.exportSingleReport(report, ext)
                        .contextWrite(Context.of(REMOTE_HOST_CTX, SecurityConfig.getRemoteClientHost(exchange.getRequest()).toString()));
    }

    /**
     * Saves a single report by id and returns the service's Result rather than file content.
     */
    @GetMapping("/save")
    public Mono<Result> save(
            @RequestParam(required = true) String report,
          ServerWebExchange exchange
    ) throws IOException, JAXBException {
        return reportService.saveSingleReport(report);
    }

    /**
     * Exports several reports whose ids come from the JSON body, with the same xbrl default for a
     * missing or empty ext.
     */
    @PostMapping("/exportlist")
    public Mono<ResponseEntity<Flux<DataBuffer>>> exportlist(
            @RequestBody(required = true)  List<String> ids,
            @RequestParam(required = false) String ext,
            ServerWebExchange exchange
    ) throws IOException, JAXBException {
        if (StringUtils.isEmpty(ext)) ext = "xbrl";
        return reportService.exportReportList(ids, ext)
                        .contextWrite(Context.of(REMOTE_HOST_CTX, SecurityConfig.getRemoteClientHost(exchange.getRequest()).toString()));
    }



}
