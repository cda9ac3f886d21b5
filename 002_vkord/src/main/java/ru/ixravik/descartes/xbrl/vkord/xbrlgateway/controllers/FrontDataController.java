/*
 * Declares the HTTP contract a front end uses to work with XBRL reports: listing taxonomies and
 * reports, creating a report, opening a given section or the first one, fetching section headers,
 * validating, updating and clearing report data. The Spring mapping and binding annotations on
 * each method decide how query parameters and request bodies become arguments. The Swagger
 * annotations only describe the endpoints in the generated OpenAPI document and change nothing at
 * runtime. The interface holds no state; whatever class implements it supplies all behaviour and
 * produces the declared return values.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.HashMap;
import java.util.List;

import javax.xml.crypto.dsig.TransformException;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.ReportHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.SectionHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.TaxonomyHeader;

/**
 * Spring reads mapping and binding annotations declared on interface methods, so an implementing
 * controller takes its paths and parameter names from here; renaming a parameter string or a path
 * changes the API that callers must use.
 */
public interface FrontDataController {

    /**
     * reportId is bound from the query parameter named reportId and is mandatory, so a request
     * without it fails parameter binding before the method body runs.
     */
    @Operation(summary = "Удаляет данные из отчета",
    description = "Удаляет данные (факты, контексты) из отчета. Сам отчет и его параметры не меняются.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Отчет очищен"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Не найден отчет"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    ResponseEntity<?> clear
            (@Parameter(description = "id отчета для очистки", required = true)
             @RequestParam(value = "reportId", required = true) String reportId);

    /**
     * The body arrives as one raw String rather than a parsed object, so any JSON parsing happens
     * in the implementation, which fits the declared JsonProcessingException. Two RequestBody
     * annotations sit on the parameter: the imported one is Swagger's and only documents the body
     * as a string, while the fully qualified Spring one does the binding. Without the Spring one,
     * Spring would treat the simple String parameter as a query parameter named jsonForUpdate
     * instead of reading the body.
     */
    @Operation(summary = "Обновление раздела", description = "Обновляет раздел по переданному ID отчета")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Раздел обновлен"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Отчет или раздел не найден"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    ResponseEntity<?> update(@Parameter(description = "ID отчета для обновления раздела", required = true)
                             @RequestParam String reportId,
                             @RequestBody(description = "Сериализованное представнение JsonCoreForUpdate",
                                     required = true, content = @Content(schema = @Schema(implementation = String.class)))
                             @org.springframework.web.bind.annotation.RequestBody
                             String jsonForUpdate) throws TransformException, JsonProcessingException;

    /**
     * Mapped to POST /open. showMergedForms falls back to false when the query parameter is
     * absent. roles is read from the JSON body with required=false, so a request without a body
     * still reaches the method with roles set to null rather than an empty list, while a body of
     * ["a","b"] gives a two-element list; both cases reach the implementation.
     */
    @Operation(summary = "Открыть раздел", description = "Открытие отчета, " +
            "с указанием конкретного раздела")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Раздел открыт",
                    content = @Content(schema = @Schema(implementation = AbstractJson.class))),
            @ApiResponse(responseCode = "401",
                    description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Раздел или отчет не найден"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @PostMapping(path = "/open")
    ResponseEntity<AbstractJson> open(
            @Parameter(description = "ID отчета, раздел по которому запрашивается", required = true)
            @RequestParam final String reportId,
            @Parameter(description = "URL раздел, который запрашивается", required = true)
            @RequestParam final String sectionUrl,
            @Parameter(description = "Отобразить объединенные формы")
            @RequestParam(defaultValue = "false") final boolean showMergedForms,
            @Parameter(description = "Список ролей, разрешённых к просмотру")
            @org.springframework.web.bind.annotation.RequestBody(required = false) final List<String> roles) throws TransformException;

    /**
     * Section ids travel in the JSON body and reportId in the query. Spring's RequestBody defaults
     * to required=true, so a missing body is rejected, while a body of [] binds to an empty list.
     * The list is returned directly instead of through ResponseEntity, so Spring serialises it
     * with status 200 whenever the method returns normally; the other codes listed above are
     * documentation only.
     */
    @Operation(summary = "Список разделов по имени", description = "Получение списка разделов, " +
            "связанных с документом, по их локализации")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Разделы получены",
                    content = @Content(schema = @Schema(implementation = SectionHeader.class))),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404",description = "Разделы или отчет не найдены"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @PostMapping(path = "/RoleList")
    List<SectionHeader> getRoles(
            @Parameter(description = "ID отчета, разделы по которому запрашиваются", required = true)
            @RequestParam final String reportId,
            @RequestBody(description = "Список разделов", required = true,
                    content = @Content(schema = @Schema(implementation = List.class)))
            @org.springframework.web.bind.annotation.RequestBody
            final List<String> sectionIds)
            throws JsonProcessingException;

    /**
     * Each of the three boolean flags defaults to false when omitted. A call carrying only
     * ?reportId=42 therefore runs with showVariables, showLabels and showPassed all false. A value
     * Spring cannot convert to boolean fails binding. Nothing in this signature links showLabels
     * to showVariables, so the two are bound independently of each other.
     */
    @Operation(summary = "Валидация отчета", description = "Валидация всех разделов отчета")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Валидация проведена",
                    content = @Content(schema = @Schema(implementation = Object.class))),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Отчет не найден"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @GetMapping(path = "/ValidateByID")
    List<Object> validateByID
            (@Parameter(description = "Идентификатор отчета", required = true) @RequestParam String reportId,
             @Parameter(description = "Флаг добавления информации о переменных, использующихся в " +
                                                            "xpath выражениях контроля(поле test). " +
                                                            "true - переменные выводятся false/null - переменные не выводятся",
                        required = false) @RequestParam(defaultValue = "false") boolean showVariables,
             @Parameter(description = "Флаг добавления человекочитаемых названий переменных " +
                                                           "в результат валидации. true - отображаются человекочитаемые названия " +
                                                           "false/null - не отображаются человекочитаемые названия Активен только при showVariable=true",
                        required = false) @RequestParam(defaultValue = "false") boolean showLabels,
             @Parameter(description = "Флаг добавления успешно пройденных контролей в " +
                                                           "результат валидации. true - отображаются пройденные контроли " +
                                                           "false/null - не отображаются пройденные контроли",
                        required = false) @RequestParam(defaultValue = "false") boolean showPassed) throws JsonProcessingException;

    /**
     * Takes no input and returns the list directly, so a normal return is serialised with status
     * 200.
     */
    @Operation(summary = "Список всех таксономий", description = "Выгрузка перечня таксономий")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Таксономии получены",
                    content = @Content(schema = @Schema(implementation = TaxonomyHeader.class))),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Таксономии не найдены"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @GetMapping(path = "/taxonomies")
    List<TaxonomyHeader> getAllTaxonomies() throws JsonProcessingException;

    /**
     * Mapped to GET /reports with no parameters. The newest-first order given in the description
     * is not expressed anywhere in the signature, so it rests on what the implementation returns.
     */
    @Operation(summary = "Список всех отчетов", description = "Выгрузка перечня отчетов с сортировкой от более свежих к более ранним")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Отчеты получены",
                    content = @Content(schema = @Schema(implementation = ReportHeader.class))),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Отчеты не найдены"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @GetMapping(path = "/reports")
    List<ReportHeader> getAllReports() throws JsonProcessingException;

    /**
     * Needs only reportId. Unlike open it takes no section URL, merge flag or role list, so
     * choosing which section counts as first is left to the implementation.
     */
    @Operation(summary = "Открыть первый раздел", description = "Возвращает данные, относящиеся к первому разделу(роли)")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Раздел открыт",
                    content = @Content(schema = @Schema(implementation = AbstractJson.class))),
            @ApiResponse(responseCode = "401",
                    description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "404", description = "Раздел или отчет не найден"),
            @ApiResponse(responseCode = "500", description = "Ошибка сервера")
    })
    @GetMapping(path = "/first")
    ResponseEntity<AbstractJson> first(@Parameter(description = "ID отчета, разделы по которому запрашиваются", required = true)
                                       @RequestParam final String reportId)
            throws TransformException;

    /**
     * Only entryPoint is mandatory. The period parameters bind by their exact dotted names, such
     * as ContextPeriod.Instant, so a client that sends contextPeriodInstant instead leaves that
     * argument null. The HashMap body keeps Spring's default required=true, so the request must
     * carry a JSON object, even an empty {}. The example in the Swagger annotation documents just
     * one possible key and does not restrict the map. The String return value is written as the
     * response body.
     */
    @Operation(summary = "Создание нового отчета", description = "Создает новый XBRL-отчет на основе указанных параметров, entry point и контекстного периода")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "Отчет создан"),
            @ApiResponse(responseCode = "400", description = "Некорректные параметры запроса"),
            @ApiResponse(responseCode = "401", description = "Пользователь не авторизован"),
            @ApiResponse(responseCode = "403", description = "Недостаточно прав"),
            @ApiResponse(responseCode = "500", description = "Не удалось создать отчет")
    })
    @PostMapping(path = "/create")
    String create(@Parameter(description = "Идентификатор отчета", required = false)
                  @RequestParam(value = "identifier", required = false) String identifier,
                  @Parameter(description = "Точка входа (entry point) для создания отчета", required = true)
                  @RequestParam("entryPoint") String entryPoint,
                  @Parameter(description = "Отчетная дата")
                  @RequestParam(value = "ContextPeriod.Instant", required = false) String contextPeriodInstant,
                  @Parameter(description = "Начало отчетного периода")
                  @RequestParam(value = "ContextPeriod.DurationStart", required = false) String contextPeriodDurationStart,
                  @Parameter(description = "Окончание отчетного периода")
                  @RequestParam(value = "ContextPeriod.DurationEnd", required = false) String contextPeriodDurationEnd,
                  @Parameter(description = "Предустановленный id отчета")
                  @RequestParam(value = "predefinedId", required = false) String predefinedId,
                  @io.swagger.v3.oas.annotations.parameters.RequestBody(content = @Content(
                          examples = @ExampleObject(value = "{\"refPeriodEnd\": \"2024-12-12\"}")
                  ))
                  @org.springframework.web.bind.annotation.RequestBody HashMap<String, String> body);
}
