package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.core;

import feign.Headers;

import java.util.HashMap;
import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;
import ru.ixravik.descartes.xbrl.vkord.config.feign.CustomFeignConfiguration;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.UploadFileParameters;

/**
 * This is a Feign client for the core service's /Document endpoints, with its base URL taken from
 * vkord.xbrl-core-url. Most methods return the raw response text for the caller to parse.
 */
@FeignClient(
        name = "xbrldirectcore",
        url = "${vkord.xbrl-core-url}/Document",
        configuration = {CustomFeignConfiguration.class}
)
public interface DocumentController {

    /**
     * Метод получения всех доступных единиц измерения факта
     * @return список единиц
     */
    @GetMapping("/allUnits")
    List<String> allUnits();

    /**
     * Получение всех ролей отчета
     * @param reportId идентификатор отчета
     * @return роли отчета
     */
    @GetMapping("/roles")
    String roles(@RequestParam("reportId") String reportId);

    /**
     * Получить отфильтрованные роли по имени заданного вида данных
     * @param reportId
     * @param roleNames Фильтр по имени вида данных
     * @return
     */
    @PostMapping("/RoleList")
    String roles(@RequestParam("reportId") String reportId,
                 @RequestBody List<String> roleNames);

    /**
     * Получение представления данных
     * @param reportId
     * @param roleName
     * @param roleNamesOriginal
     * @return
     */
    @PostMapping("/open")
    String open(@RequestParam("reportId") String reportId,
                @RequestParam("roleName") String roleName,
                @RequestBody List<String> roleNamesOriginal);

    /**
     * Получение списка JsonCore для заданных видов данных
     * @param reportId
     * @param roleNames
     * @return
     */
    @PostMapping(value = "/OpenRoles",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    List<JsonCore> openRoles(@RequestParam("reportId") String reportId,
                             @RequestBody List<String> roleNames);

    /**
     * Получить первый вид данных
     * @param reportId
     * @return
     */
    @GetMapping("/first")
    String first(@RequestParam("reportId") String reportId);

    /**
     * Получить все доступные отчеты
     * @return
     */
    @GetMapping("/List")
    String reports();

    /**
     * Загрузка файла с отчетом
     * @param zip         файл отчета
     * @param parameters контекст формируемого отчета
     */
    @PostMapping(value = "/uploadFile", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE}, produces = MediaType.TEXT_PLAIN_VALUE)
    @Headers("Content-Type: multipart/form-data")
    String uploadFile(@RequestPart("report") MultipartFile zip,
                      @RequestPart("Parameters") UploadFileParameters parameters);

    // The raw bytes go as the request body and refPeriodEnd goes in the query. The answer is read
    // as plain text.
    @PostMapping(value = "/uploadStream", consumes = {MediaType.APPLICATION_OCTET_STREAM_VALUE}, produces = MediaType.TEXT_PLAIN_VALUE)
    @Headers("Content-Type: application/octet-stream")
    String uploadStream(@RequestParam("refPeriodEnd") String refPeriodEnd,
                      @RequestBody byte[] fileContent);

    // Each argument is sent as a separate multipart part under the exact name given, dotted names
    // included. Units and Parameters go as map-valued parts.
    @PostMapping(
            value = "/create",
            consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    String create(@RequestPart(value = "EntryPoint") String entryPoint,
                  @RequestPart("Units") HashMap<String, String> units,
                  @RequestPart(value = "ContextPeriod.Instant") String instant,
                  @RequestPart(value = "ContextPeriod.DurationStart") String durationStart,
                  @RequestPart(value = "ContextPeriod.DurationEnd") String durationEnd,
                  @RequestPart(value = "PredefinedId") String predefinedId,
                  @RequestPart(value = "Parameters") HashMap<String, String> parameters);

    /**
     * Получить все точки входа
     * @return
     */
    @GetMapping(value = "/entryPoints")
    String entryPoints();

    /**
     * Метод валидации отчета XBRL по ИД отчета
     * @param reportId                 - ИД отчета
     * @param hideVariable             - показать переменные
     * @param showNotificationsVariant - варианты для показа пользовательских условий валидации
     * @param showLabels               - показать лейблы
     * @return обертка над результатами валидации - сообщения и список доступных отчетов
     */
    @GetMapping(value = "/ValidateById")
    String validate(
            @RequestParam("reportId") String reportId,
            @RequestParam("hideVariable") boolean hideVariable,
            @RequestParam("showNotifications") boolean showNotificationsVariant,
            @RequestParam("showLabels") boolean showLabels);

    // The archive is sent as the single multipart part "file". Nothing is returned, so success
    // only means no exception was thrown.
    @PostMapping(
            value = "/uploadTaxonomy",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    void uploadTaxonomy(@RequestPart(value = "file") MultipartFile file);

    @GetMapping(value = "/Delete")
    void delete(@RequestParam("reportId") String reportId);

    // updatedJson goes unchanged as the JSON request body. With a void result, only an exception
    // signals failure.
    @PostMapping(
            value = "/Update",
            consumes = MediaType.APPLICATION_JSON_VALUE)
    void update(@RequestParam("reportId") String reportId,
                @RequestBody String updatedJson);

    /**
     * Загрузка файла с отчетом
     *
     * @param reportId       - ИД отчета
     * @param rewrite        - перезаписывать в случае дубля
     * @param importedReport - файл отчета
     */
    @PostMapping(value = "/Import", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE}, produces = MediaType.TEXT_PLAIN_VALUE)
    @Headers("accept: */*")
    String importReport(
            @RequestPart("ReportId") String reportId,
            @RequestPart(value = "Rewrite") boolean rewrite,
            @RequestPart(value = "ImportedReport") MultipartFile importedReport);

    // This is a GET call that changes state on the core side, and success is known only from the
    // absence of an exception.
    @GetMapping("/clear")
    void clear(@RequestParam("reportId") String reportId);
}
