/*
 * Declarative HTTP client for the report gateway's document endpoints: Spring Cloud OpenFeign
 * builds an implementation of this interface, and each call becomes one request under the
 * configured base URL. The methods share no state. Most of them identify a report by its reportId,
 * so a report is presumably created or uploaded before it is opened, validated, updated or
 * cleared. The three create overloads all target /create but send different shapes: plain query
 * parameters, named multipart parts, or optional query parameters plus a JSON body.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.gateway;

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
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.ComplaintDto;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.UploadFileGatewayParameters;

/**
 * The placeholder is resolved from the vkord.xbrl-gateway-url property, and every mapping below is
 * appended after /document, e.g. allUnits calls .../document/allUnits.
 */
@FeignClient(name = "xbrlgateway", url = "${vkord.xbrl-gateway-url}/document", configuration = CustomFeignConfiguration.class)
public interface documentController {
    /**
     * Feign decodes the JSON response into a list of strings.
     */
    @GetMapping("/allUnits")
    List<String> allUnits();

    /**
     * The response body comes back as a raw string, without being mapped to a type.
     */
    @GetMapping("/roles")
    String roles(@RequestParam("reportId") String reportId);

    /**
     * This overload of roles uses POST and a different path, sending the role names as a JSON
     * array body.
     */
    @PostMapping("/RoleList")
    String roles(@RequestParam("reportId") String reportId,
                 @RequestBody List<String> roleNames);

    /**
     * Selects a role by query parameter and sends the list of names as the request body.
     */
    @PostMapping("/open")
    String open(@RequestParam("reportId") String reportId,
                @RequestParam("roleName") String roleName,
                @RequestBody List<String> names);

    /**
     * The JSON consumes and produces values set the request content type and Accept header, so the
     * response can be decoded into JsonCore objects.
     */
    @PostMapping(value = "/openRoles", consumes = {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    List<JsonCore> openRoles(@RequestParam("reportId") String reportId,
                             @RequestBody List<String> roleNames);

    @GetMapping("/first")
    String first(@RequestParam("reportId") String reportId);

    /**
     * The file travels as the multipart part named file, and the three period values go as query
     * parameters.
     */
    @PostMapping(value = "/uploadFile", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE}, produces = {MediaType.TEXT_PLAIN_VALUE})
    String upload(@RequestPart("file") MultipartFile file,
                  @RequestParam("instant") String instant,
                  @RequestParam("durationStart") String durationStart,
                  @RequestParam("durationEnd") String durationEnd
    );

    /**
     * This variant uses capitalised parameter names (Instant, DurationStart, DurationEnd) and
     * sends no body.
     */
    @PostMapping("/create")
    String create(@RequestParam("entryPoint") String entryPoint,
                  @RequestParam("Instant") String instant,
                  @RequestParam("DurationStart") String durationStart,
                  @RequestParam("DurationEnd") String durationEnd
    );

    /**
     * Each argument becomes its own named part, so the part names must match what the gateway
     * expects, such as ContextPeriod.Instant.
     */
    @PostMapping(value = "/create", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    String create(@RequestPart("EntryPoint") final String entryPoint,
                  @RequestPart("Units") HashMap<String, String> units,
                  @RequestPart("ContextPeriod.Instant") final String instant,
                  @RequestPart("ContextPeriod.DurationStart") final String durationStart,
                  @RequestPart("ContextPeriod.DurationEnd") final String durationEnd,
                  @RequestPart("Parameters") HashMap<String, String> parameters
    );

    /**
     * Apart from entryPoint, every query parameter is optional and may be null; the ComplaintDto
     * goes as the JSON body carrying its parameters and units maps.
     */
    @PostMapping("/create")
    String create(@RequestParam("entryPoint") String entryPoint,
                  @RequestParam(value = "identifier", required = false) String identifier,
                  @RequestParam(value = "instant", required = false) String instant,
                  @RequestParam(value = "durationStart", required = false) String durationStart,
                  @RequestParam(value = "durationEnd", required = false)  String durationEnd,
                  @RequestParam(value = "predefinedId", required = false) String predefinedId,
                  @RequestBody ComplaintDto complaint
    );

    @GetMapping("/entryPoints")
    String entryPoints();

    /**
     * The three flags are sent as true or false query values alongside the report id.
     */
    @PostMapping("/validateById")
    String validate(@RequestParam("reportId") String reportId, @RequestParam("hideVariable") boolean hideVariable, @RequestParam("showNotifications") boolean showNotifications, @RequestParam("showLabels") boolean showLabels);

    /**
     * The void return means the response body is discarded.
     */
    @PostMapping(value = "/uploadTaxonomy", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    void uploadTaxonomy(@RequestPart("file") MultipartFile file
    );

    @PostMapping(value = "/update", consumes = MediaType.APPLICATION_JSON_VALUE)
    void update(@RequestParam("reportId") final String reportId, @RequestBody String body);

    /**
     * The path /uploadfile differs in case from /uploadFile above, so it is a separate endpoint;
     * here the parameters object is sent as a part of its own.
     */
    @PostMapping(value = "/uploadfile", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE}, produces = {MediaType.TEXT_PLAIN_VALUE})
    String uploadFile(@RequestPart(value = "report") MultipartFile report,
                      @RequestPart("Parameters") UploadFileGatewayParameters gatewayParameters
    );
    /**
     * The report is cleared through a GET request keyed only by the report id.
     */
    @GetMapping("/clear")
    void clear(@RequestParam("reportId") final String reportId);

    @PostMapping(value = "/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.TEXT_PLAIN_VALUE)
    @Headers("accept: */*")
    String importReport(@RequestParam("reportId") String reportId, @RequestParam("rewrite") boolean rewrite, @RequestPart("importedReport") MultipartFile importedReport);

}
