/*
 * Exposes REST endpoints under "report-form" that a front end calls to list, filter, count, export
 * and delete reports and to read or change per-user access to a report. Each handler logs its
 * inputs, where it logs at all, and forwards them to ReportReestrUIService, or to
 * ReportReestrDeleteService for deletion, returning the service's result unchanged. The report
 * list is the one exception: it wraps the service's rows in a ResultDE and, on request, adds a
 * total count from a second service call. The controller keeps no state beyond the two injected
 * services and a logger.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.ResultDE;
import ru.ixravik.uc.uccontainer.model.dto.report.UserAccessReportDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrDeleteService;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrUIService;

/**
 * Контроллер для фронт-энда
 */
@SwaggerDefinition(tags = {@Tag(name = "Реестр отчетов (фронтенд)", description = "Реестр отчетов (фронтенд)")})
@Api(value = "Реестр отчетов (фронтенд)", tags = "Реестр отчетов (фронтенд)")
@RestController
@RequestMapping("report-form")
public class ReportReestrUIController {

    private static final Logger log = LoggerFactory.getLogger(ReportReestrUIController.class);
    // Both services arrive through the constructor and are final, so a controller instance cannot
    // exist without them.
    private final ReportReestrUIService reportReestrUIService;
    private final ReportReestrDeleteService reportReestrDeleteService;

    @Autowired
    public ReportReestrUIController(ReportReestrUIService reportReestrUIService, ReportReestrDeleteService reportReestrDeleteService) {
        this.reportReestrUIService = reportReestrUIService;
        this.reportReestrDeleteService = reportReestrDeleteService;
    }

    @ApiOperation(value = "Список статусов отчетов")
    @GetMapping("report-statuses")
    public Result getReportStatuses(){
        // This parameterless variant lists report statuses in general; the overload with a report
        // id below is bound to /{reportId}/statuses.
        return reportReestrUIService.getReportStatuses();
    }

    @ApiOperation(value = "Удаление экземпляров отчетов")
    @DeleteMapping("report-instances")
    public Result deleteReportInstances(@RequestParam(value = "ids") Long[] ids){
        // The "ids" query parameter is required, so Spring rejects a request without it before the
        // service runs; Spring binds repeated or comma-separated values into the Long array.
        return reportReestrDeleteService.deleteReportInstances(ids);
    }

    @ApiOperation(value = "Список всех пользователей с указанием доступа к данному отчету")
    @GetMapping("/users-access-to-report")
    public List<UserAccessReportDto> getUsersAccessToReport(@RequestParam(value = "reportId") Long reportId) {
        log.info("GET /report-reestr-api/users-access-to-report: reportId={}", reportId);
        // The list is returned as the raw response body rather than wrapped in a Result, unlike
        // most handlers here.
        return reportReestrUIService.getUsersAccessToReport(reportId);
    }

    @ApiOperation(value = "Изменение доступа пользователей к данному отчету")
    @PostMapping("/users-access-to-report")
    public Result updateUsersAccessToReport(@RequestParam(value = "reportId") Long reportId,
                                            @RequestBody List<UserAccessReportDto> repUserAccessDtos) {
        log.info("POST /report-reestr-api/users-access-to-report: reportId={}", reportId);
        // The request body list goes to the service as is, together with the report id from the
        // query string.
        return reportReestrUIService.updateUsersAccessToReport(reportId, repUserAccessDtos);
    }

    @ApiOperation(value = "Получение фильтров - списков значений для полей формы Хранение")
    @GetMapping("filters")
    public Result getFiltersValue(){
        return reportReestrUIService.getFilters();
    }

    @ApiOperation(
            value = "Список отчетов",
            notes = "Возвращает список отчетов в реестре ",
            response = Result.class
    )
    @PutMapping("reports")
    public Result getReports(@RequestParam(name = "skip", required = false) final Long skip,
                             @RequestParam(name = "take", required = false) final Long take,
                             @RequestParam(name = "requireTotalCount", required = false) final Boolean requireTotalCount,
                             @RequestParam(value = "tpkgOutTypeId", required = false) final Integer tpkgOutTypeId,
                             @RequestParam(value = "showArchived", required = false, defaultValue = "false") Boolean showArchived,
                             @RequestBody(required = false) final UiParams uiParams) {
        // The start time is taken before the log and both service calls, so the duration logged at
        // the end covers fetching the rows and, if requested, counting them.
        final long startAt = System.currentTimeMillis();
        log.info("put report-form/reports skip:{}, take:{}, requireTotalCount:{}, uiParams:{}, tpkgOutTypeId:{}, " +
                "showArchived:{}", skip, take, requireTotalCount, uiParams, tpkgOutTypeId, showArchived);

        // skip, take, tpkgOutTypeId and uiParams are all optional and may reach the service as
        // null; showArchived falls back to false when the query string omits it.
        final ResultDE resultDE = new ResultDE(reportReestrUIService.getReports(skip, take, uiParams, tpkgOutTypeId,
                showArchived));
        // The null check avoids unboxing a missing Boolean; the count query runs only for an
        // explicit true. It uses the same uiParams, tpkgOutTypeId and showArchived as the row
        // query but not skip and take, so it measures the whole filtered set. For example, 250
        // matches with take=50 return 50 rows and totalCount 250.
        if (requireTotalCount != null && requireTotalCount) {
            resultDE.setTotalCount(reportReestrUIService.getCountReports(uiParams, tpkgOutTypeId, showArchived)
                    .intValue());
        }
        log.info("finished put report-form/reports, time:{}ms", (System.currentTimeMillis() - startAt));
        return resultDE;
    }

    @ApiOperation(
            value = "Перечень статусов документа с данными о квитанции",
            notes = "Возвращает список отчетов (ОЭС и их квитанций) в упаковке",
            response = Result.class
    )
    @GetMapping(value = "/{reportId}/statuses")
    public Result getReportStatuses(@PathVariable Long reportId){
        log.info("get report-form/{}/statuses ", reportId);
        // The report id comes from the path; statuses are looked up for that single report.
        return reportReestrUIService.getReportStatuses(reportId);
    }

    @ApiOperation(value = "Согласование отчета", notes = "Статус согласования отчета и согласования пользователей",
            response = Result.class)
    @GetMapping(value = "/{reportId}/agreements")
    public Result getReportAgreements(@PathVariable Long reportId){
        log.info("get report-form/{}/agreements ", reportId);
        // Agreement data for one report is fetched by the path id and returned as the service
        // builds it.
        return reportReestrUIService.getReportAgreements(reportId);
    }

    @ApiOperation (
            value = "Выгрузка формы Документы в excel файл. Скачивание файла через браузер.",
            notes = "Выгрузка с учетом фильтрации",
            response = ResponseEntity.class
    )
    @PutMapping (value = "download-excel")
    public ResponseEntity<Object> downloadExcelFilter(@RequestParam("fileName") String fileName,
                                                      @RequestParam(value = "tpkgOutTypeId", required = false) Integer tpkgOutTypeId,
                                                      @RequestParam(value = "showArchived", required = false, defaultValue = "false") Boolean showArchived,
                                                      @RequestParam(value = "withOes", required = false, defaultValue = "true") boolean withOes,
                                                      @RequestParam(value = "withTpkgOut", required = false, defaultValue = "true") boolean withTpkgOut,
                                                      @RequestBody(required = false) final UiParams uiParams) {
        log.info("PUT report-form/download-excel: fileName={}, tpkgOutTypeId={}, showArchived={},  withOes={}, " +
                        "withTpkgOut={}, uiParams:{}", fileName, tpkgOutTypeId, showArchived, withOes, withTpkgOut,
                uiParams);
        // The service builds the whole ResponseEntity, so the headers and file body for the
        // browser download come from it. When absent, withOes and withTpkgOut default to true and
        // showArchived to false.
        return reportReestrUIService.downloadExcel(fileName, tpkgOutTypeId, showArchived, withOes, withTpkgOut,
                uiParams);
    }

    @ApiOperation (
            value = "Список id отчетов со статусами",
            notes = "Возвращает список id отчетов со статусами",
            response = Result.class
    )
    @PutMapping(value = "statuses-of-reports")
    public Result getStatuses(@RequestParam(value = "tpkgOutTypeId", required = false) Integer tpkgOutTypeId,
                              @RequestParam(value = "showArchived", required = false,  defaultValue = "true") Boolean showArchived,
                              @RequestBody(required = false) final UiParams uiParams){
        log.info("put report-form/statuses-of-reports tpkgOutTypeId={}, showArchived={}, uiParams:{}",
                tpkgOutTypeId, showArchived, uiParams);
        // Unlike getReports and downloadExcelFilter, showArchived defaults to true here, so
        // archived reports are included unless the caller sends false.
        return reportReestrUIService.getStatusesOfReports(uiParams, tpkgOutTypeId, showArchived);
    }
}
