/*
 * Exposes the XBRL report operations as REST endpoints under both /api and /vkord/api, with HAL
 * JSON as the declared response type. Nearly every endpoint forwards its parameters to one
 * XbrlClientService, which is picked once at startup by the qualifier in vkord.connection-mode and
 * then shared by all requests. A few endpoints add their own steps. The report list is re-sorted
 * newest first, and the Excel endpoints gather opened sections and pass them to a converter, whose
 * byte stream RespronceEntityUtil wraps as the response. The runtime and version endpoints answer
 * from configuration values and from InfoVersionService instead of the client service.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.crypto.dsig.TransformException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.hateoas.MediaTypes;
import org.springframework.hateoas.config.EnableHypermediaSupport;
import org.springframework.hateoas.config.EnableHypermediaSupport.HypermediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.descartes.xbrl.libs.excel.v1.service.ListJsonToExcel;
import ru.ixravik.descartes.xbrl.libs.excel.v1.service.ListJsonToExcelSegregation;
import ru.ixravik.descartes.xbrl.libs.excel.v1.validation.service.JsonValidationReportToExcel;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.CreateReportVkordDto;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.VkordRuntimeInfoDto;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.EntryPointHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.ReportHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.SectionHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.TaxonomyHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.version.VersionModel;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services.InfoVersionService;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services.XbrlClientService;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.utils.RespronceEntityUtil;

/**
 * API взаимодействия с данными xBRL
 */
@Slf4j
@RestController
@RequestMapping(path = {"/api", "/vkord/api"}, produces = MediaTypes.HAL_JSON_VALUE)
@EnableHypermediaSupport(type = {HypermediaType.HAL})
@RequiredArgsConstructor
public class DataController {

    // Must name a qualifier or bean name that matches exactly one XbrlClientService bean, because
    // the setter below resolves the implementation from this value. A missing or unmatched value
    // stops the controller from being created.
    @Value("${vkord.connection-mode}")
    private String connectionMode; // Квалификатор реализации XbrlClientService

    // Returned unchanged to the frontend by the runtime endpoint and not used anywhere else in
    // this class.
    @Value("${vkord.frontend-logging-level}")
    String DEBUG_LEVEL;

    // Falls back to the literal ALL when the property is absent, so the runtime endpoint always
    // has a value to return for it.
    @Value("${FRONTEND_BUTTONS:ALL}")
    String FRONTEND_BUTTONS;

    @Value("${vkord.xbrl-external-dict-url}")
    String XBRL_EXTERNAL_DICT_URL;

    // Set only by the autowired setter, not by a constructor. It is shared by all request threads
    // for the lifetime of the controller.
    private XbrlClientService xbrlGatewayService;

    private InfoVersionService infoVersionService;
    // With no final fields, the Lombok-generated constructor takes no arguments, so both services
    // arrive through this method. It reads connectionMode, so that field must already hold its
    // value when this runs.
    @Autowired
    private void setXbrlClientService(ApplicationContext context, InfoVersionService infoVersionService) {
        // Looks up the XbrlClientService bean whose qualifier or bean name equals connectionMode.
        // If no bean matches, Spring throws and the context fails to start instead of failing
        // later on a request.
        xbrlGatewayService = BeanFactoryAnnotationUtils.qualifiedBeanOfType(
                context.getAutowireCapableBeanFactory(),
                XbrlClientService.class,
                connectionMode
        );
        this.infoVersionService = infoVersionService;
    }


    // These OpenAPI annotations only describe possible responses in the generated API document.
    // They do not set the status; the method returns whatever the service produces, with the
    // framework default status.
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Разделы получены", content = {@Content(schema = @Schema(implementation = SectionHeader.class))}),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Разделы или отчет не найдены"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")}
    )
    @Operation(summary = "Список разделов по имени", description = "Получение списка разделов, связанных с документом, по их локализации")
    @PostMapping(value = "/RoleList")
    public List<SectionHeader> getRoles(@Parameter(description = "ID отчета, разделы по которому запрашиваются", required = true) @RequestParam final String reportId,
                                                           @RequestBody(description = "Список разделов", content = @Content(schema = @Schema(implementation = List.class)), required = true) @org.springframework.web.bind.annotation.RequestBody List<String> roleNames) throws JsonProcessingException {
        // roleNames is bound from the JSON request body by Spring's RequestBody annotation. The
        // Swagger annotation with the same simple name only documents the body. The two-argument
        // getRoles overload limits the result to the given names.
        return xbrlGatewayService.getRoles(reportId, roleNames);
    }

    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Раздел открыт", content = {@Content(schema = @Schema(implementation = AbstractJson.class))}),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Раздел или отчет не найден"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")}
    )
    @Operation(summary = "Открыть раздел", description = "Открытие отчета, с указанием конкретного раздела")
    @PostMapping(value = "/open")
    public ResponseEntity<AbstractJson> open(@Parameter(description = "ID отчета, раздел по которому запрашивается", required = true) @RequestParam final String reportId,
                                             @Parameter(description = "URL раздел, который запрашивается", required = true) @RequestParam final String roleName,
                                             @Parameter(description = "Отобразить объединенные формы")            @RequestParam(defaultValue = "false") final boolean showExtendedForms,
                                             @Parameter(description = "Список ролей, разрешённых к просмотру")     @org.springframework.web.bind.annotation.RequestBody(required = false) List<String> roleNamesOriginal
                                             ) throws TransformException {
        // showExtendedForms defaults to false when the parameter is omitted. The role list body is
        // optional, so roleNamesOriginal reaches the service as null when no body is sent.
        return ResponseEntity.ok(xbrlGatewayService.open(reportId, roleName, showExtendedForms,roleNamesOriginal ));
    }

    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Раздел открыт", content = {@Content(schema = @Schema(implementation = AbstractJson.class))}),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Раздел или отчет не найден"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")}
    )
    @Operation(summary = "Открыть первый раздел", description = "Возвращает данные, относящиеся к первому разделу(роли)")
    @GetMapping(value = "/first")
    public ResponseEntity<AbstractJson> first(@Parameter(description = "ID отчета, разделы по которому запрашиваются", required = true) @RequestParam final String reportId) throws TransformException {
        // Lets the client open a report without knowing any section name, because the service
        // decides which section counts as first.
        return ResponseEntity.ok(xbrlGatewayService.first(reportId));
    }

    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Отчеты получены", content = {@Content(schema = @Schema(implementation = ReportHeader.class))}),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Отчеты не найдены"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")}
    )
    @Operation(summary = "Список всех отчетов", description = "Выгрузка перечня отчетов с сортировкой от более свежих к более ранним")
    @GetMapping(value = "/reports")
    public List<ReportHeader> getAllReports() throws JsonProcessingException {
        // The list is sorted in place below, so the service must return a mutable list. An
        // immutable one would make sort throw UnsupportedOperationException.
        final List<ReportHeader> reports =  xbrlGatewayService.getAllReports();
        // Sorts newest first. For o1 created at 10:00:00 and o2 at 09:00:00 on the same day,
        // d2.compareTo(d1) is negative, so o1 is placed before o2.
        reports.sort((o1, o2) -> {
            // Creates a new formatter for every comparison, so no formatter instance is shared
            // between concurrent requests. Creation dates must match this pattern to take part in
            // the ordering.
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Stays 0 when either date fails to parse, so that pair compares as equal.
            int res=0;
            try {
                final Date d1 = df.parse(o1.getCreationDate());
                final Date d2 = df.parse(o2.getCreationDate());

                 // Comparing d2 to d1, not d1 to d2, is what reverses the natural order to get
                 // newest first.
                 res = d2.compareTo(d1);
            } catch (ParseException ignored) {}
            // An unparseable creationDate makes its report compare equal to the report it is
            // checked against. Reports with bad dates therefore have no fixed position and can end
            // up among the dated ones.
            return res;
        });
        return reports;
    }

    @ApiResponses({@ApiResponse(responseCode = "200", description = "Таксономии получены", content = {@Content(schema = @Schema(implementation = TaxonomyHeader.class))}),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Таксономии не найдены"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @Operation(summary = "Список всех таксономий", description = "Выгрузка перечня таксономий")
    @GetMapping(value = "/taxonomies")
    public List<TaxonomyHeader> getAllTaxonomies() throws JsonProcessingException {
        // Returned as the service builds it, with no sorting or filtering here.
        return xbrlGatewayService.getAllTaxonomies();
    }

    @ApiResponses({@ApiResponse(responseCode = "200", description = "Точки входа получены", content = {@Content(schema = @Schema(implementation = EntryPointHeader.class))}),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Таксономия не найдена"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @Operation(summary = "Список всех точек входа таксономии", description = "Получения перечня точек входа по данным таксономии")
    @GetMapping(value = "/entrypoints")
    public List<EntryPointHeader> getTaxonomyEntryPoints(@Parameter(description = "ID таксономии, точки входа по которой запрашиваются", required = true) @RequestParam final String taxonomyId) throws JsonProcessingException {
        // taxonomyId is required, so a request without it is rejected by Spring before the service
        // is called.
        return xbrlGatewayService.getTaxonomyEntryPoints(taxonomyId);
    }

    @ApiResponses({@ApiResponse(responseCode = "200", description = "Валидация проведена", content = {@Content(schema = @Schema(implementation = Object.class))}),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Отчет не найден"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @Operation(summary = "Валидация отчета", description = "Валидация всех разделов отчета")
    @GetMapping(value = "/validate")
    public List<Object> validate(
            @Parameter(description = "ID отчета, для проведения валидации", required = true) @RequestParam String reportId,
            @Parameter(description = "true - переменные будут скрыты; false - переменные будут отображены", required = false) @RequestParam(defaultValue = "false") boolean showVariable,
            @Parameter(description = "true - успешно пройденные контроли будут отображены; false - успешно пройденные контроли будут скрыты", required = false) @RequestParam(defaultValue = "false") boolean showNotifications,
            @Parameter(description = "true - человекочитемые наименования будут отображены; false - человекочитемые наименования будут скрыты", required = false) @RequestParam(defaultValue = "false") boolean showLabels
    ) throws JsonProcessingException {
        // showVariable is negated before the call, so a request with showVariable=true reaches the
        // service as false, and the default false arrives as true. The other two flags pass
        // through unchanged.
        return xbrlGatewayService.validate(reportId, !showVariable, showNotifications, showLabels);
    }

    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "Отчет создан"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "500", description = "Не удалось создать отчет")
    })
    @Operation(summary = "Создание отчета", description = "Создает отчет по переданным параметрам")
    @PostMapping(value = "/create")
    public String createNewReport(@RequestBody(
            description = "Параметры для создания отчета",
            content = @Content(schema = @Schema(implementation = CreateReportVkordDto.class)),
            required = true)
                          @org.springframework.web.bind.annotation.RequestBody CreateReportVkordDto createArgs){
        // Returns the service's string result directly as the response body.
        return xbrlGatewayService.createNewReport(createArgs);
    }

    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Состояние получено", content = {@Content(schema = @Schema(implementation = VkordRuntimeInfoDto.class))}),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")}
    )
    @Operation(summary = "Состояние ВКОРД", description = "Инфо о текущем состоянии системы через объект VkordInfoDto")
    @GetMapping(value = "/runtime")
    public VkordRuntimeInfoDto getInfo(){
        // Builds a new DTO on each call from the three injected configuration values, without
        // calling any service. The constructor argument order must match the DTO's fields.
        return new VkordRuntimeInfoDto(DEBUG_LEVEL, FRONTEND_BUTTONS, XBRL_EXTERNAL_DICT_URL);
    }



    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Раздел обновлен"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Отчет или раздел не найден"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")}
    )
    @Operation(summary = "Обновление раздела", description = "Обновляет раздел по переданному ID отчета")
    @PostMapping(value = "/update")
    public ResponseEntity<?> update(
            @Parameter(description = "ID отчета для обновления раздела", required = true) @RequestParam String reportId,
            @RequestBody(description = "Сериализованное представнение JsonCoreForUpdate", content = @Content(schema = @Schema(implementation = String.class)), required = true)
            @org.springframework.web.bind.annotation.RequestBody String updatedJson
    ) throws TransformException, JsonProcessingException {
        // updatedJson is passed to the service as raw text. Parsing it and any
        // JsonProcessingException that results happen inside the service.
        xbrlGatewayService.update(reportId, updatedJson);
        // Replies with an empty 200 body once the update returns without throwing.
        return ResponseEntity.ok().build();
    }

    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Excel файл сформирован"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Отчет или разделы не найден"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")}
    )
    @Operation(summary = "Получить Excel файл",
            description = "Извлечение относящихся к ролям хэдеров секций, открытие содержимого секций, преобразование содержимого в Excel, возврат бинарника с заголовками."
    )
    @PostMapping(value = "/excel")
    public ResponseEntity<?> excel(
            @Parameter(description = "ID отчета для формирования Excel файла", required = true) @RequestParam String reportId,
            @Parameter(description = "Отобразить RC-code") @RequestParam(defaultValue = "false") boolean extraRcCode,
            @Parameter(description = "Отобразить Технические метки") @RequestParam(defaultValue = "false") boolean technicalLabel,
            @Parameter(description = "Отобразить Расширенные формы") @RequestParam(defaultValue = "false") boolean showExtendedForms,
            @Parameter(description = "Наименование, соответствующее Указанию 5708-У") @RequestParam(defaultValue = "false") boolean factNameSwitch,
            @RequestBody(description = "Список имен разделов", content = @Content(schema = @Schema(implementation = List.class)), required = true) @org.springframework.web.bind.annotation.RequestBody List<String> roleNames
    ) throws JsonProcessingException, TransformException {
        // An empty body is taken to mean all sections of the report. The body is required, so
        // roleNames is not null here.
        if (roleNames.isEmpty()) {
            // Uses the one-argument getRoles overload to list every section of the report and
            // keeps only the names, which are the form openRoles expects.
            roleNames = xbrlGatewayService.getRoles(reportId).stream()
                    .map(SectionHeader::getName)
                    .collect(Collectors.toList());
        }
        // Opens every listed section in one call. showExtendedForms is the only flag used at this
        // step; the other three flags only affect the Excel conversion.
        List<AbstractJson> views = xbrlGatewayService.openRoles(reportId, roleNames, showExtendedForms);

        // The cast requires the converter to return a ByteArrayOutputStream, and any other stream
        // type would raise ClassCastException. extraRcCode, technicalLabel and factNameSwitch
        // shape the columns and labels of the workbook.
        ByteArrayOutputStream baos = (ByteArrayOutputStream) ListJsonToExcel.convert(views, extraRcCode, technicalLabel, factNameSwitch);
        // Wraps the finished workbook bytes in a response, with the headers set by
        // RespronceEntityUtil.
        return RespronceEntityUtil.getExcelEntity(baos);
    }

    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Excel-Segregation файл сформирован"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Отчет или разделы не найден"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")}
    )
    @Operation(summary = "Получить Excel-Segregation файл ",
            description = "Извлечение относящихся к ролям хэдеров секций, открытие содержимого секций, преобразование содержимого в Excel, возврат бинарника с заголовками."
    )
    @GetMapping("/excel-segregation")
    public ResponseEntity<?> excelSegregation(@Parameter(description = "Список ID отчетов", required = true) @RequestParam List<String> reportIds,
                                              @Parameter(description = "Список имен разделов") @RequestParam(required = false) List<String> roleNames
    ) throws JsonProcessingException, TransformException {
        // Gathers the sections of all requested reports into one list, in the order of reportIds,
        // so a single workbook covers them all.
        List<AbstractJson> views = new ArrayList<>();
        for (String reportId: reportIds) {
            // The same roleNames apply to every report. A name missing from one report is passed
            // to openRoles for that report anyway.
            List<String> reportRoleNames = roleNames;
            // roleNames is an optional query parameter, so it can be null here. Both null and
            // empty mean all sections of the current report, looked up separately for each report.
            if (roleNames == null || roleNames.isEmpty()) {
                reportRoleNames = xbrlGatewayService.getRoles(reportId).stream()
                        .map(SectionHeader::getName)
                        .collect(Collectors.toList());
            }
            // Extended forms are always off for this export, because false is passed and there is
            // no request flag for it.
            views.addAll(xbrlGatewayService.openRoles(reportId, reportRoleNames, false));
        }
        // The response entity is built before the try block closes the stream. Closing a
        // ByteArrayOutputStream has no effect, so the bytes stay readable.
        try (ByteArrayOutputStream baos = (ByteArrayOutputStream) ListJsonToExcelSegregation.convert(views)){
            return RespronceEntityUtil.getExcelEntity(baos);
        } catch (IOException e) {
            // An IOException from the converter or from closing the stream is rethrown unchecked,
            // so it reaches Spring's error handling as a server error.
            throw new RuntimeException(e);
        }
    }

    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Excel файл сформирован"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Отчет или разделы не найден"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")}
    )
    @Operation(summary = "Получить Excel отчет о валидации", description = "Получить Excel отчет о валидации")
    @PostMapping(value = "/validationExcel")
    public ResponseEntity<?> validationExcel(@Parameter(description = "JSON stream для формирования Excel файла", required = true) @org.springframework.web.bind.annotation.RequestBody String input) throws JsonProcessingException, TransformException {
        // The request body is a JSON validation report in text form, not a report ID. getBytes()
        // encodes it with the platform default charset before the converter reads it as a stream.
        try (ByteArrayOutputStream baos = (ByteArrayOutputStream) JsonValidationReportToExcel.convert(new ByteArrayInputStream(input.getBytes()))) {
            return RespronceEntityUtil.getExcelEntity(baos);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Operation(summary = "Список используемых java-модулей ru.ixravik")
    @GetMapping(value = "/vkord-info")
    public ResponseEntity<?> getInfoByComponents() throws URISyntaxException, IOException {
        // Unlike the other endpoints, this one uses InfoVersionService rather than the XBRL
        // client. Its checked URISyntaxException and IOException are declared on the method and
        // are not handled here.
        List<VersionModel> versionLibs = infoVersionService.getVersionLibs();
        return ResponseEntity.ok().body(versionLibs);
    }


    @Operation(summary = "Версия Ядра XBRL")
    @GetMapping("/coreVersion")
    public String getCoreVerison()throws Exception{
        // The version string comes from whichever XbrlClientService implementation connectionMode
        // selected.
        return xbrlGatewayService.getCoreVersion();
    }

    @Operation(summary = "Вывод всех доступных юнитов (справочник)")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Возвращает список всех доступных юнитов"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @GetMapping("/allUnits")
    public List<String> getAllUnits() throws Exception {
        // Returns the service's unit list unchanged. Any exception it throws goes straight to
        // Spring's error handling, because the method declares Exception.
        return xbrlGatewayService.getAllUnits();
    }

}
