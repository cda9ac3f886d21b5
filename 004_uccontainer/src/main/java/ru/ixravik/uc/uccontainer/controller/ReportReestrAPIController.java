package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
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

import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPINotAllowed;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPINotFoundException;
import ru.ixravik.uc.uccontainer.model.db.report.RepAttach;
import ru.ixravik.uc.uccontainer.model.db.report.RepOutType;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatus;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.report.TpkgOutType;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOption;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportAccessDto;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportAgreementsDto;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportDto;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrAPIService;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrTpkgAPIService;

/**
 * Редактирование данных в Реестре отчетов.
 */
@SwaggerDefinition(
        tags = {
                @Tag(name = "Реестр отчетов", description = "Реестр отчетов")
        }
)
@Api(value = "Реестр отчетов", tags = "Реестр отчетов")
@RestController
@RequestMapping("/report-reestr-api")
public class ReportReestrAPIController {

    private static final Logger log = LoggerFactory.getLogger(ReportReestrAPIController.class);

    private final ReportReestrTpkgAPIService reportReestrTpkgAPIService;
    private final DeltaSecurityService deltaSecurityService;
    private final ReportReestrAPIService reportReestrAPIService;

    @Autowired
    public ReportReestrAPIController(ReportReestrAPIService reportReestrAPIService,
                                     DeltaSecurityService deltaSecurityService,
                                     ReportReestrTpkgAPIService reportReestrTpkgAPIService) {
        this.reportReestrAPIService = reportReestrAPIService;
        this.deltaSecurityService = deltaSecurityService;
        this.reportReestrTpkgAPIService = reportReestrTpkgAPIService;
    }

    /*
    **************************************************************************** Работа c ReportReestr
     */

    /**
     * Создание {@link Report}
     *
     * @param report - сохраняемый {@link Report}
     * @return - id {@link Report}
     * @throws ReportReestrAPIException
     */
    @ApiOperation(
            value = "Сохранение отчета",
            notes = "Создание, возвращает id отчета",
            response = Long.class)
    @PostMapping
    public Long createReport(@RequestBody Report report) throws ReportReestrAPIException {
        log.debug("POST /report-reestr-api");
        return reportReestrAPIService.createReport(report);
    }

    /**
     * Получить {@link Report}
     *
     * @param reportId - id {@link Report}
     * @return - {@link Report}
     */
    @ApiOperation(
            value = "Чтение отчета",
            notes = "поиск по id")
    @GetMapping
    public Report getReport(@RequestParam Long reportId) throws ReportReestrAPINotFoundException {
        log.debug("GET /report-reestr-api, reportId:{}", reportId);
        return reportReestrAPIService.getReport(reportId);
    }

    /**
     * Получить {@link Report} по 4-м полям
     *
     * @param formCode   - код формы
     * @param bic        - reg_n банка
     * @param dateReport - дата отчета
     * @param pluginId   - id плагина
     * @return - {@link Report}
     * @throws ReportReestrAPINotFoundException
     */
    @ApiOperation(
            value = "Поиск и Чтение отчета по 4-м полям",
            notes = "поиск по formCode, bic, dateReport(dd.MM.yyyy), pluginId. Специально для расширения ОКО, не выдаются отчеты со статусом " +
                    "Отправлен и далее")
    @GetMapping("/seek-by-4")
    public Report getReport(@RequestParam String formCode,
            @RequestParam String bic,
            @RequestParam @DateTimeFormat(pattern = "dd.MM.yyyy") LocalDate dateReport,
            @RequestParam String pluginId) throws ReportReestrAPINotFoundException {
        log.debug("GET /report-reestr-api/seek-by-4 formCode:{}, bic:{}, dateReport:{}, puginId:{}", formCode, bic, dateReport, pluginId);
        return reportReestrAPIService.getReportByFormCodeAndBicAndDateReportAndPluginId(
                formCode, bic, dateReport, pluginId);
    }

    /**
     * Обновление {@link Report}
     *
     * @param report - обновляемый {@link Report}
     * @return - {@link Report}
     * @throws ReportReestrAPIException
     */
    @ApiOperation(
            value = "Редактирование отчета",
            notes = "Редактирование")
    @PutMapping
    public Report updateReport(@RequestBody Report report) throws ReportReestrAPIException {
        log.debug("PUT /report-reestr-api: {}", report);
        return reportReestrAPIService.updateReport(report);
    }

    /**
     * Удаление {@link Report}
     *
     * @param reportId - id {@link Report}
     */
    @ApiOperation(
            value = "Удаление отчета",
            notes = "удаление по id")
    @DeleteMapping
    public ResponseEntity<Object> deleteReport(@RequestParam Long reportId) {
        log.debug("DELETE /report-reestr-api {}", reportId);
        return delReport(reportId);
    }

    /*-----------------------------------------------------*/

    /**
     * Сохранение отчета
     *
     * @param reportDto - сохраняемый отчет
     * @return - id отчета
     * @throws ReportReestrAPIException
     */
    @ApiOperation(
            value = "Сохранение отчета",
            notes = "Создание, возвращает id отчета",
            response = Long.class)
    @PostMapping("/report")
    public Long createReportDto(
            @RequestParam(required = false) String filePath,
            @RequestBody ReportDto reportDto) throws ReportReestrAPIException {
        log.debug("POST /report-reestr-api/report filePath:{}, reportDto:{}", filePath, reportDto);

        return reportReestrAPIService.createReportDtoStoreFile(reportDto, filePath);
    }

    /**
     * Получить отчет
     *
     * @param reportId - id отчета
     * @return - отчет
     */
    @ApiOperation(
            value = "Чтение отчета",
            notes = "поиск по id")
    @GetMapping("/report")
    public ReportDto getReportDto(@RequestParam Long reportId) throws ReportReestrAPINotFoundException {
        log.debug("GET /report-reestr-api/report reportId:{}", reportId);
        return reportReestrAPIService.getReportDto(reportId);
    }

    /**
     * Получить отчет по 4-м полям
     *
     * @param formCode   - код формы
     * @param bic        - reg_n банка
     * @param dateReport - дата отчета
     * @param pluginId   - id плагина
     * @return - отчет
     * @throws ReportReestrAPINotFoundException
     */
    @ApiOperation(
            value = "Поиск и Чтение отчета по 4-м полям",
            notes = "поиск по formCode, bic, dateReport(dd.MM.yyyy), pluginId. Специально для расширения ОКО, не выдаются отчеты со статусом " +
                    "Отправлен и далее")
    @GetMapping("/report/seek-by-4")
    public ReportDto getReportDto(@RequestParam String formCode,
            @RequestParam String bic,
            @RequestParam @DateTimeFormat(pattern = "dd.MM.yyyy") LocalDate dateReport,
            @RequestParam String pluginId) throws ReportReestrAPINotFoundException {
        log.debug("GET /report-reestr-api/report/seek-by-4 formCode:{}, bic:{}, dateReport:{}, pluginId:{}", formCode, bic, dateReport, pluginId);
        return reportReestrAPIService.getReportDtoByFormCodeAndBicAndDateReportAndPluginId(
                formCode, bic, dateReport, pluginId);
    }

    /**
     * Обновить отчет
     *
     * @param filePath   - путь к прикрепленному файлу
     * @param reportDto - редактируемый отчет
     * @return - отчет
     * @throws ReportReestrAPIException
     */
    @ApiOperation(
            value = "Редактирование отчета",
            notes = "Редактирование")
    @PutMapping("/report-old")
    public ReportDto updateReportDtoOld(
            @RequestParam(required = false) String filePath,
            @RequestBody ReportDto reportDto) throws ReportReestrAPIException {
        log.debug("PUT /report-reestr-api/report-old filePath:{}, reportDto:{}", filePath, reportDto);
        return reportReestrAPIService.updateReportDtoStoreFile(reportDto, filePath);
    }

    /**
     * Обновить отчет
     *
     * @param filePath  - путь к прикрепленному файлу
     * @param reportDto - редактируемый отчет
     * @return - отчет либо текст ошибки с соответствующим HTTP-статусом
     */
    @ApiOperation(
            value = "Редактирование отчета",
            notes = "Редактирование")
    @PutMapping("/report")
    public ResponseEntity<Object> updateReportDto(@RequestParam(required = false) String filePath,
            @RequestBody ReportDto reportDto) {
        log.debug("PUT /report-reestr-api/report filePath:{}, reportDto:{}", filePath, reportDto);

        try {
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(reportReestrAPIService.updateReportDtoStoreFile(reportDto, filePath));
        } catch (ReportReestrAPIException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(e.getMessage());
        }
    }

    /**
     * Удаление отчета
     *
     * @param reportId - id отчета
     */
    @ApiOperation(
            value = "Удаление отчета",
            notes = "удаление по id")
    @DeleteMapping("/report")
    public ResponseEntity<Object> deleteReportDto(@RequestParam Long reportId) {
        log.debug("DELETE /report-reestr-api/report {}", reportId);
        return delReport(reportId);
    }

    private ResponseEntity<Object> delReport(Long reportId) {
        try {
            reportReestrAPIService.deleteReport(reportId);
            return ResponseEntity.status(HttpStatus.OK).body("Отчет " + reportId + " удален");
        } catch (ReportReestrAPIException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        } catch (ReportReestrAPINotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        } catch (ReportReestrAPINotAllowed e) {
            return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(e.getMessage());
        }
    }

    /*****************************************************************************
     * Работа c RepAttach
     */

    /**
     * Сохранение {@link RepAttach}
     *
     * @param reportId  - id {@link Report}
     * @param repAttach - сохраняемый {@link RepAttach}
     * @return - id {@link RepAttach}
     * @throws ReportReestrAPIException
     */
    @ApiOperation(
            value = "Сохранение сопроводительного файла отчета",
            notes = "Создание, возвращает id приложения",
            response = Long.class)
    @PostMapping("/attach")
    public Long createRepAttach(@RequestParam Long reportId, @RequestBody RepAttach repAttach) throws ReportReestrAPIException {
        log.debug("POST /report-reestr-api/attach reportId:{}", reportId);
        return reportReestrAPIService.createRepAttach(reportId, repAttach);
    }

    /**
     * Чтение {@link RepAttach}
     *
     * @param repAttachId - id {@link RepAttach}
     * @return - {@link RepAttach}
     */
    @ApiOperation(
            value = "Чтение сопроводительного файла отчета",
            notes = "поиск по id сопроводительного файла")
    @GetMapping("/attach")
    public RepAttach getRepAttach(@RequestParam Long repAttachId) {
        log.debug("GET /report-reestr-api/attach repAttachId:{}", repAttachId);
        return reportReestrAPIService.getRepAttach(repAttachId);
    }

    /**
     * Чтение списка {@link RepAttach} {@link Report}
     *
     * @param reportId - id {@link Report}
     * @return - List {@link RepAttach}
     */
    @ApiOperation(
            value = "Чтение списка сопроводительных файлов отчета",
            notes = "поиск по id отчета")
    @GetMapping("/attaches")
    public List<RepAttach> getRepAttaches(@RequestParam Long reportId) throws ReportReestrAPIException {
        log.debug("GET /report-reestr-api/attaches reportId:{}", reportId);
        return reportReestrAPIService.getRepAttaches(reportId);
    }

    /**
     * Редактирование {@link RepAttach}
     *
     * @param repAttach - редактируемый {@link RepAttach}
     * @return - {@link RepAttach}
     * @throws ReportReestrAPIException
     */
    @ApiOperation(
            value = "Редактирование сопроводительного файла отчета",
            notes = "Редактирование")
    @PutMapping("/attach")
    public RepAttach updateRepAttach(@RequestBody RepAttach repAttach) throws ReportReestrAPIException {
        return reportReestrAPIService.updateRepAttach(repAttach);
    }

    /**
     * Удаление сопроводительного файла отчета
     *
     * @param repAttachId - id {@link RepAttach}
     */
    @ApiOperation(
            value = "Удаление сопроводительного файла отчета",
            notes = "удаление по id")
    @DeleteMapping("/attach")
    public void deleteRepAttach(@RequestParam Long repAttachId) {
        log.debug("DELETE /report-reestr-api/attach repAttachId:{}", repAttachId);
        reportReestrAPIService.deleteRepAttach(repAttachId);
    }

    /*****************************************************************************
     * Работа с {@link RepOutType}
     */

    /**
     * Сохранение {@link RepOutType}
     *
     * @param reportId   - id {@link Report}
     * @param repOutType - {@link RepOutType}
     * @return - id {@link RepOutType}
     * @throws ReportReestrAPIException
     */
    @ApiOperation(
            value = "Сохранение типа упаковки отчета",
            notes = "Создание, возвращает id записи типа упаковки отчета",
            response = Long.class)
    @PostMapping("/out-type")
    public Long createRepOutType(@RequestParam Long reportId, @RequestBody RepOutType repOutType) throws ReportReestrAPIException {
        log.debug("POST /report-reestr-api/out-type reportId:{}", reportId);
        return reportReestrAPIService.createRepOutType(reportId, repOutType);
    }

    /**
     * Чтение {@link RepOutType}
     *
     * @param repOutTypeId - id {@link RepOutType}
     * @return - {@link RepOutType}
     */
    @ApiOperation(
            value = "Чтение типа упаковки отчета",
            notes = "поиск по id сопроводительного файла")
    @GetMapping("/out-type")
    public RepOutType getRepOutType(@RequestParam Long repOutTypeId) {
        return reportReestrAPIService.getRepOutType(repOutTypeId);
    }

    /**
     * Чтение списка {@link RepOutType} для {@link Report}
     *
     * @param reportId - id {@link Report}
     * @return - List {@link RepOutType}
     */
    @ApiOperation(
            value = "Чтение списка типа упаковки отчета",
            notes = "поиск по id отчета")
    @GetMapping("/out-types")
    public List<RepOutType> getRepOutTypes(@RequestParam Long reportId) throws ReportReestrAPIException {
        return reportReestrAPIService.getRepOutTypes(reportId);
    }

    /**
     * Редактирование {@link RepOutType}
     *
     * @param repOutType - редактируемый {@link RepOutType}
     * @return - {@link RepOutType}
     * @throws ReportReestrAPIException
     */
    @ApiOperation(
            value = "Редактирование типа упаковки отчета",
            notes = "Редактирование")
    @PutMapping("/out-type")
    public RepOutType updateRepOutType(@RequestBody RepOutType repOutType) throws ReportReestrAPIException {
        return reportReestrAPIService.updateRepOutType(repOutType);
    }

    /**
     * Удаление {@link RepOutType}
     *
     * @param repOutTypeId - id {@link RepOutType}
     */
    @ApiOperation(
            value = "Удаление типа упаковки отчета",
            notes = "удаление по id")
    @DeleteMapping("/out-type")
    public void deleteRepOutType(@RequestParam Long repOutTypeId) {
        reportReestrAPIService.deleteRepOutType(repOutTypeId);
    }

    /*****************************************************************************
     * Получение справочников
     */

    /**
     * Чтение справочника {@link RepStatus}
     *
     * @return список всех {@link RepStatus}
     */
    @ApiOperation(
            value = "Чтение списка типов статусов, доступных для отчета",
            notes = "полный перечень")
    @GetMapping("/rep-statuses")
    public List<RepStatus> getRepStatuses() {
        return reportReestrAPIService.getRepStatuses();
    }

    /**
     * Чтение справочника {@link TpkgOutType} (типы упаковки)
     *
     * @return список всех {@link TpkgOutType}
     */
    @ApiOperation(
            value = "Чтение списка возможных типов упаковки, доступных для настраивания отчетов",
            notes = "полный перечень")
    @GetMapping("/tpkg-out-types")
    public List<TpkgOutType> getTpkgOutTypes() {
        return reportReestrAPIService.getTpkgOutTypes();
    }

    /**
     * Получить справочник {@link SignOption} (Варианты подписания)
     *
     * @return список {@link SignOption}
     */
    @ApiOperation(
            value = "Справочник вариантов подписания",
            notes = "Справочник вариантов подписания")
    @GetMapping("/sign-options")
    public List<SignOption> getSignOption() {
        return reportReestrAPIService.getSignOptions();
    }

    /*****************************************************************************
     * Вариант сервиса с {@link  ReportDto}
     */

    /**
     * Сохранение отчета
     *
     * @param reportDto     - сохраняемый отчет
     * @param multipartFile - файл отчета в multipartFile
     * @return - id отчета
     * @throws ReportReestrAPIException
     */
    @ApiOperation(
            value = "Сохранение отчета",
            notes = "Создание, возвращает id отчета",
            response = Long.class)
    @PostMapping("/add")
    public Long createReport(@RequestPart("report") ReportDto reportDto,
            @RequestPart("file") MultipartFile multipartFile) throws ReportReestrAPIException {
        log.debug("POST /report-reestr-api/add reportDto:{}", reportDto);
        return reportReestrAPIService.createReportDtoStoreFile(reportDto, multipartFile);
    }

    /**
     * Получить отчет
     *
     * @param id - id отчета
     * @return - отчет
     */
    @ApiOperation(
            value = "Чтение отчета",
            notes = "поиск по id")
    @GetMapping("/{id}")
    public ReportDto getReportDtoPath(@PathVariable Long id) throws ReportReestrAPINotFoundException {
        log.debug("GET /report-reestr-api/{}", id);
        return reportReestrAPIService.getReportDto(id);
    }

    /**
     * Обновить отчет
     *
     * @param reportDto     - сохраняемый отчет
     * @param multipartFile - файл отчета в multipartFile
     * @return - отчет
     * @throws ReportReestrAPIException
     */
    @ApiOperation(
            value = "Редактирование отчета",
            notes = "Редактирование")
    @PutMapping("/{id}")
    public ReportDto updateReport(@RequestPart("report") ReportDto reportDto,
            @RequestPart("file") MultipartFile multipartFile) throws ReportReestrAPIException {
        log.debug("PUT /report-reestr-api/{id} reportDto:{}", reportDto);
        return reportReestrAPIService.updateReportDtoStoreFile(reportDto, multipartFile);
    }

    /**
     * Сохранение, упаковка и отправка отчета в ЛК
     *
     * @param reportDto     - сохраняемый либо редактируемый отчет
     * @param multipartFile - файл отчета в multipartFile
     * @return - {@link Result}
     * @throws ReportReestrAPIException
     */
    @ApiOperation(value = "Сохранение, упаковка и отправка отчета в ЛК",
            notes = "3 в 1")
    @PutMapping("put-pack-send")
    public Result putPackSend(@RequestPart("report") ReportDto reportDto,
            @RequestPart("file") MultipartFile multipartFile) throws ReportReestrAPIException {
        log.debug("PUT /report-reestr-api/put-pack-send reportDto:{}", reportDto);
        return reportReestrTpkgAPIService.putPackSend(reportDto, multipartFile);
    }

    /**
     * Определения факта ранее выгруженного из расширения отчета (Сформирован и далее) по 4-м полям
     *
     * @param formCode   - код формы
     * @param bic        - reg_n банка
     * @param dateReport - дата отчета
     * @param pluginId   - id плагина
     */
    @ApiOperation(
            value = "Определения факта ранее выгруженного из расширения отчета (Сформирован и далее) по 4-м полям",
            notes = "поиск по formCode, bic, dateReport(dd.MM.yyyy), pluginId. Специально для расширения ОКО, " +
                    "находит отчеты со статусом Сформирован и далее")
    @GetMapping("/is-formed-by-4")
    public Boolean isReportFormed(@RequestParam String formCode, @RequestParam String bic,
            @RequestParam @DateTimeFormat(pattern = "dd.MM.yyyy") LocalDate dateReport,
            @RequestParam String pluginId) {
        log.debug("GET /report-reestr-api/is-formed-by-4 {}, {}, {}, {}", formCode, bic, dateReport, pluginId);

        try {
            Report report = reportReestrAPIService.getFormedReportByFormCodeAndBicAndDateReportAndPluginId(
                    formCode, bic, dateReport, pluginId);
            /*
            Вычисляем только наличие отчета
             */
            log.debug("report-reestr-api/is-formed-by-4 {}", report != null);
            return report != null;
        } catch (ReportReestrAPINotFoundException e) {
            log.debug("report-reestr-api/is-formed-by-4 false");
            return false;
        }
    }

    /**
     * Изменение прав доступа на отчеты по списку объектов доступа пользователей
     *
     * @param pluginId               - id плагина
     * @param reportAccessDtos - {@link ReportAccessDto}
     * @return - код ошибки и текст ошибки
     */
    @ApiOperation(value = "Изменение прав доступа на отчеты по списку объектов доступа пользователей",
            notes = "Редактирование")
    @PutMapping("/change-reports-access")
    public Result changeReportsAccess(@RequestParam(required = false, defaultValue = "325476") String pluginId,
            @RequestBody List<ReportAccessDto> reportAccessDtos) {
        log.info("PUT /report-reestr-api/change-reports-access pluginId:{}, reportsAccess count:{}",
                pluginId, reportAccessDtos == null ? "null" : reportAccessDtos.size());
        log.debug("PUT /report-reestr-api/change-reports-access pluginId:{}, reportsAccess:{}", pluginId, reportAccessDtos);
        if (reportAccessDtos == null) {
            return new Result(1, "Не задан список изменений прав доступа.");
        }

        if (deltaSecurityService.hasAIBAccess()) {
            return reportReestrAPIService.changeReportsAccess(pluginId, reportAccessDtos);
        } else {
            return new Result(1, "Недостаточно полномочий для выполнения операции.");
        }
    }

    /**
     * Обновление согласования отчета (присылает расширение)
     *
     * @param reportAgreementsDto - {@link ReportAgreementsDto}
     * @return - код ошибки и текст ошибки
     */
    @ApiOperation(value = "Обновление согласования отчета", notes = "Редактирование")
    @PutMapping("/agreements")
    public Result updateReportAgreements(@RequestPart("agreements") ReportAgreementsDto reportAgreementsDto) {
        log.debug("PUT /report-reestr-api/agreements {}", reportAgreementsDto);
        return reportReestrAPIService.updateReportAgreements(reportAgreementsDto);
    }
}
