package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.ApiOperation;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.ReportServiceImpl;

/**
 * The mapping has no leading slash, but Spring still resolves these endpoints under /report-form.
 */
@RestController
@RequestMapping("report-form")
public class ReportFormController {

    private static final Logger log = LoggerFactory.getLogger(ReportFormController.class);


    /**
     * Injected by setter and typed as the concrete ReportServiceImpl, so that class itself must be
     * available as a bean.
     */
    private ReportServiceImpl reportService;
    @Autowired
    public void setReportService(ReportServiceImpl reportService) {
        this.reportService = reportService;
    }

    /**
     * Возвращает список экземпляров отчетов
     *
     * @param reportName - наименование отчета
     * @param reportStatuses - коды статусов отчетов
     * @param reportDates - даты (периода) отчетов
     * @param createDates - даты (период) формирования
     * @param editDates - даты (период) изменения
     * @param pluginId - коды плагинов
     * @param sortColumn - наименование колонки для сортировки
     * @param sortValue - порядок сортировки
     * @param pageIndex - номер страницы
     * @param pageSize - размер страницы
     * @return - список экземпляров отчетов
     */
    @ApiOperation("Список экземпляров отчетов")
    @GetMapping("report-instances")
    public Result getReportInstances(
            @RequestParam(value = "reportName", required = false) String reportName,
            @RequestParam(value = "reportStatus", required = false) String[] reportStatuses,
            @RequestParam(value = "reportDate", required = false)@DateTimeFormat(pattern="dd.MM.yyyy") LocalDate[] reportDates,
            @RequestParam(value = "createDate", required = false)@DateTimeFormat(pattern="dd.MM.yyyy'T'HH:mm:ss") LocalDateTime[] createDates,
            @RequestParam(value = "editDate", required = false)@DateTimeFormat(pattern="dd.MM.yyyy'T'HH:mm:ss") LocalDateTime[] editDates,
            @RequestParam(value = "pluginId", required = false)String[] pluginId,
            @RequestParam(value = "sortColumn", required = false, defaultValue = "") String sortColumn,
            @RequestParam(value = "sortValue", required = false, defaultValue = "") String sortValue,
            @RequestParam(value = "pageIndex", required = false, defaultValue = "") Integer pageIndex,
            @RequestParam(value = "pageSize", required = false, defaultValue = "") Integer pageSize
    ) {
        // Omitted array filters arrive as null. sortColumn and sortValue default to empty strings,
        // while the empty default for pageIndex and pageSize converts to null, so the service must
        // accept both. reportDate expects day.month.year; createDate and editDate expect the same
        // followed by a literal T and HH:mm:ss. Repeating a parameter yields several array
        // elements.
        return reportService.getReportInstances(reportName, reportStatuses, reportDates, createDates, editDates, pluginId,
                sortColumn, sortValue, pageIndex, pageSize);
    }

    /**
     * Возвращает кол-во строк в списке экземпляров отчетов
     * @param reportName - наименование отчета
     * @param reportStatuses - коды статусов отчетов
     * @param reportDates - даты (периода) отчетов
     * @param createDates - даты (период) формирования
     * @param editDates - даты (период) изменения
     * @param pluginId - коды плагинов
     * @return - кол-во строк
     */
    @ApiOperation("Количество строк в списке экземпляров отчетов")
    @GetMapping("report-instances/count")
    public Result getReportInstancesCount(
            @RequestParam(value = "reportName", required = false) String reportName,
            @RequestParam(value = "reportStatus", required = false) String[] reportStatuses,
            @RequestParam(value = "reportDate", required = false)@DateTimeFormat(pattern="dd.MM.yyyy") LocalDate[] reportDates,
            @RequestParam(value = "createDate", required = false)@DateTimeFormat(pattern="dd.MM.yyyy'T'HH:mm:ss") LocalDateTime[] createDates,
            @RequestParam(value = "editDate", required = false)@DateTimeFormat(pattern="dd.MM.yyyy'T'HH:mm:ss") LocalDateTime[] editDates,
            @RequestParam(value = "pluginId", required = false)String[] pluginId
    ) {
        // Takes the same filters as getReportInstances without sorting and paging. Keep the two
        // parameter lists in step, or the count will not match the list.
        return reportService.getReportInstancesCount(reportName, reportStatuses, reportDates, createDates, editDates, pluginId);
    }

    /**
     * Возвращает список статусов отчетов
     * @return - список статусов отчетов
     */
    @ApiOperation("Список статусов отчетов")
    @GetMapping("report-statuses")
    public Result getReportStatuses() {
        return reportService.getReportStatuses();
    }

    /**
     * Удаляет экземпляры отчетов.
     * @param ids - список Id экземпляров отчетов.
     * @return - статус
     */
    @ApiOperation("Удаление экземпляров отчетов")
    @DeleteMapping("report-instances")
    public Result deleteReportInstances(@RequestParam("ids") Long[] ids) {
        // ids is required. A missing or non-numeric value is rejected by Spring with a 400 before
        // the service is called.
        return reportService.deleteReportInstances(ids);
    }
}
