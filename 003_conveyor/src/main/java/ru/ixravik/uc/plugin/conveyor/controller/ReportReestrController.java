/*
 * Exposes JSON endpoints under /report-reestr-api for reading signing options, for saving, listing
 * and deleting signatory-form results, and for removing a taxonomy's entry-point hierarchy. Each
 * handler passes its request parameters unchanged to ReportReestrServiceImpl. It returns the
 * service's list, which Spring serialises as JSON.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.plugin.conveyor.dao.NfoTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.repo.SignatoriesResponseDto;
import ru.ixravik.uc.plugin.conveyor.dto.SignOptionDto;
import ru.ixravik.uc.plugin.conveyor.service.ReportReestrServiceImpl;

@RestController
@RequestMapping(value = "/report-reestr-api", produces = MediaType.APPLICATION_JSON_VALUE)
public class ReportReestrController {


    @Autowired
    ReportReestrServiceImpl reportReestrServiceImpl;

    @Autowired
    TaxonomyEntryPointsController taxonomyEntryPointsController;


    @GetMapping("/sign-options")
    @io.swagger.v3.oas.annotations.Operation(description = "Получение из оболочки справочника схемы подписантов")
    public List<SignOptionDto> getSignOptions() {
        return reportReestrServiceImpl.getSignOptions();
    }

    /**
     * Saves a signatory form. The id may be absent. Version, entryPoint and idSignatureScheme are
     * required. The nfoType, reportType and reportPeriodType ids are optional and reach the
     * service as null when missing. Because idSignatureScheme is a primitive int, a missing or
     * non-integer value fails binding.
     */
    @PostMapping("/save-signatories")
    @io.swagger.v3.oas.annotations.Operation(description = "Сохранение результата формы подписантов")
    public List<SignatoriesResponseDto> saveSignatories(@RequestParam(value = "id", required = false) Long id, @RequestParam("version") String version, @RequestParam("entryPoint") String entryPoint,
                                                        @RequestParam int idSignatureScheme, @RequestParam(value = "nfoType", required = false) Long nfoType_id,
                                                        @RequestParam(value = "reportType", required = false) Long reportType_id,
                                                        @RequestParam(value = "reportPeriodType", required = false) Long reportPeriodType_id) {
        return reportReestrServiceImpl.saveSignatories(id, version, entryPoint, idSignatureScheme, nfoType_id, reportType_id, reportPeriodType_id);
    }

    /**
     * Returns the signatory hierarchy from the service's getNfoTypes and takes no parameters.
     */
    @GetMapping("/get-signatories")
    @io.swagger.v3.oas.annotations.Operation(description = "Иерархия подписантов")
    public List<SignatoriesResponseDto> getNfoTypes() {
        return reportReestrServiceImpl.getNfoTypes();
    }

    /**
     * Deletes by the required id and returns the service's resulting list.
     */
    @PostMapping("/delete-signatories")
    @io.swagger.v3.oas.annotations.Operation(description = "Удаление результата формы подписантов")
    public List<SignatoriesResponseDto> deleteSignatories(@RequestParam("id") Long id) {
        return reportReestrServiceImpl.deleteSignatories(id);
    }

    /**
     * Removes the entry-point hierarchy for the given taxonomyId and returns the NfoTypeDto list
     * the service gives back.
     */
    @PostMapping("/delete-taxonomyEntryPoints")
    @io.swagger.v3.oas.annotations.Operation(description = "Удаление точек входа по таксономии")
    public List<NfoTypeDto> deleteTaxonomyEntryPoints(@RequestParam("taxonomyId") String taxonomyId) {
        return reportReestrServiceImpl.deleteEntryPointsHierarchy(taxonomyId);
    }


}
