/*
 * Declares the reactive report operations. They cover creating a report, listing with offset,
 * page, size and sort options, reading one report and its unique attributes, and deleting one or
 * many reports. Further operations attach, list, describe and delete attachments, import a zip
 * package, send a report to shell storage and save it. Most results come back as Mono of Result.
 * The two exports instead return a ResponseEntity whose body is a Flux of DataBuffer, and they,
 * like saveSingleReport, declare IOException and JAXBException.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.multipart.FilePart;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.dto.report.ReportHeaderDto;
import ru.ixravik.uc.plugin.conveyor.model.Result;

public interface ReportManagerService {
    Mono<Result> createReport(ReportHeaderDto reportHeaderDto);
    Mono<Result> getReportList(List<String> guids, Integer offset, String sortBy, Boolean isAscending, Integer pageSize, Integer page);
    Mono<Result> getReport(Long reportId);
    Mono<Result> getReportUniqueAttributes(List<String> guids);
    Mono<Result> sendReportToShell(String reportId, String yearCode); //Размещение в хранилище шелл
    Mono<Result> getAttachmentList(String reportId);
    Mono<Result> deleteAttachment(String reportId, String attachmentId);
    Mono<Result> importReportPackage(ReportHeaderDto reportHeaderDto, FilePart zip);
    Mono<ResponseEntity<Flux<DataBuffer>>> exportSingleReport(String reportId, String creationFormat) throws IOException, JAXBException;
    Mono<ResponseEntity<Flux<DataBuffer>>> exportReportList(List<String> listIdReports, String format) throws IOException, JAXBException;

    Mono<Result> deleteReport(String reportId);

    Mono<Result> deleteReportList(List<String> reportIds);
    Mono<Result> attachFile(String reportId, FilePart file, String attach);

    Mono<Result> addAttachDesc(String reportId, String attachmentId, String desc);

    Mono<Result> saveSingleReport(String reportId) throws IOException, JAXBException;
}
