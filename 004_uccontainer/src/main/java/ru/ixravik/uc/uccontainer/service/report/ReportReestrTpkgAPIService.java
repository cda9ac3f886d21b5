/*
 * Declares a single operation that takes a report DTO with an uploaded multipart file and returns
 * a Result.
 */
package ru.ixravik.uc.uccontainer.service.report;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportDto;

public interface ReportReestrTpkgAPIService {
    Result putPackSend(ReportDto reportDto, MultipartFile file) throws ReportReestrAPIException;
}
