/*
 * Saves an uploaded report file into the report registry, then packages it into a container and
 * sends it through the personal cabinet. A report with an id is updated directly. Without an id,
 * an existing report is looked up by form code, BIC, report date and plugin id. If one is found,
 * its id and creation date are reused and it is updated. If none is found
 * (ReportReestrAPINotFoundException), missing dates are filled and a new record is created. The
 * single resulting id is packed by prepareTaLkRokoService. Only a pack result with code 0 leads to
 * sendTaLk; any other pack result is returned to the caller unchanged.
 */
package ru.ixravik.uc.uccontainer.service.report;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPINotFoundException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportDto;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.service.PersonalCabinetService;
import ru.ixravik.uc.uccontainer.service.tpkg.PrepareTaLkRokoService;

@Service
@RequiredArgsConstructor
public class ReportReestrTpkgAPIServiceImpl implements ReportReestrTpkgAPIService {

    private static final Logger log = LoggerFactory.getLogger(ReportReestrTpkgAPIServiceImpl.class);

    private final ReportReestrAPIService reportReestrAPIService;

    private final PrepareTaLkRokoService prepareTaLkRokoService;

    private final PersonalCabinetService personalCabinetService;

    /**
     * @param reportDto - параметры для сохранения, упаковки и отправки отчета
     * @param multipartFile - файл отчета
     * @return утилитный класс для передачи удачного или неудачного результатов
     * @throws ReportReestrAPIException
     */
    @Override
    public Result putPackSend(ReportDto reportDto, MultipartFile multipartFile) throws ReportReestrAPIException {
        log.info("start put-pack-send service");
        ReportDto newReportDto;
        // Bad input is reported as a Result with code 1 rather than thrown; an empty file counts
        // as bad input.
        if (reportDto == null || multipartFile == null || multipartFile.isEmpty()) {
            return new Result(1, "Ошибка при передаче параметров для сохранения, упаковки и отправки отчета");
        }
        // With an id supplied, the returned DTO becomes newReportDto, and its id is the one packed
        // below.
        if (reportDto.getId() != null) {
            newReportDto = reportReestrAPIService.updateReportDtoStoreFile(reportDto, multipartFile);
        } else {
            try {
                ReportDto oldReportDto = reportReestrAPIService
                        .getReportDtoByFormCodeAndBicAndDateReportAndPluginId(
                                reportDto.getFormCode(),
                                reportDto.getBic(),
                                reportDto.getDateReport(),
                                reportDto.getPluginId()
                        );
                // getOldFieldsReportDto mutates and returns the incoming reportDto, so
                // newReportDto and reportDto are the same object here; the update's return value
                // on the next lines is not used.
                newReportDto = getOldFieldsReportDto(oldReportDto, reportDto);
                newReportDto.setStatusReportEnum(StatusReport.FORMED);
                reportReestrAPIService.updateReportDtoStoreFile(newReportDto, multipartFile);
            } catch (ReportReestrAPINotFoundException e) {
                // Status FORMED is set before creation so the new record is stored with it; the id
                // assigned by createReportDtoStoreFile is copied back for packing.
                reportDto.setStatusReportEnum(StatusReport.FORMED);
                newReportDto = fillEmptyFields(reportDto);
                newReportDto.setId(reportReestrAPIService.createReportDtoStoreFile(newReportDto, multipartFile));
            }
        }
        //упаковка и отправка отчета
        Long[] reportIds = new Long[]{newReportDto.getId()};
        // These fixed arguments go unchanged to createTaLkFromDb: signing is requested without an
        // explicit sign option id or role list, and replaceTaLk is false.
        int packageOptionId = 2;
        boolean useSignOption = true;
        Long signOptionId = null;
        Integer[] signTypeRoles = null;
        boolean replaceTaLk = false;
        Result resultPack = prepareTaLkRokoService.createTaLkFromDb(reportIds,
                packageOptionId,
                useSignOption,
                signOptionId,
                signTypeRoles,
                replaceTaLk);
        // A null pack result or a nonzero code skips sending, and the pack result itself is
        // returned.
        if (resultPack != null && resultPack.getResultCode() == 0) {
            // The cast is unchecked; it relies on the pack result's data being a list of Integer
            // ids, which become the container ids passed to sendTaLk.
            List<Integer> listTaIds = (List<Integer>) resultPack.getData();
            Integer[] taIds = listTaIds.toArray(new Integer[0]);
            // For okud "X" and form code "Y" the subject is "Отчет X (Y)"; a null okud appears as
            // the text "null".
            String subject = "Отчет " + newReportDto.getOkud() + " (" + newReportDto.getFormCode() + ")";
            //отправка без маршрута
            String routeOut = null;
            //отправка контейнера
            Result resultSend = personalCabinetService.sendTaLk(taIds,
                    subject,
                    routeOut);
            log.info("finish put-pack-send service");
            return resultSend;
        }
        return resultPack;
    }

    /**
     * @param reportDto - параметры отчета
     * @return заполненные пустым полям параметры
     */
    private ReportDto fillEmptyFields(ReportDto reportDto) {
        // Only null dates are filled, so caller-supplied values are kept; each date reads now()
        // separately, so the two can differ slightly.
        if (reportDto.getDateCreate() == null) {
            reportDto.setDateCreate(LocalDateTime.now());
        }
        if (reportDto.getDateModif() == null) {
            reportDto.setDateModif(LocalDateTime.now());
        }
        return reportDto;
    }

    /**
     * @param oldReportDto - найденный отчет
     * @param reportDto - новые параметры отчета
     * @return измененные параметры отчета
     */
    private ReportDto getOldFieldsReportDto(ReportDto oldReportDto, ReportDto reportDto) {
        // Copying the stored id and creation date makes the update target the existing record; the
        // modification date is always reset to now.
        reportDto.setId(oldReportDto.getId());
        reportDto.setDateCreate(oldReportDto.getDateCreate());
        reportDto.setDateModif(LocalDateTime.now());
        return reportDto;
    }

}
