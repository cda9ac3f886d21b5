/*
 * Declares a Feign client that sends report calls over HTTP to the core service, whose URL is the
 * xbrlCore.url property with api/Document appended directly, so that property must end with a
 * slash. Upload and both import variants post multipart forms, and their part names must match
 * what the core expects. The XML download and the validation call pass a reportId query parameter.
 * Encoding and other client settings come from FeignConfig.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.plugin.conveyor.config.FeignConfig;

@FeignClient(value = "xbrlcore", url = "${xbrlCore.url}api/Document", configuration = FeignConfig.class)
public interface ReportController {

    /**
     * Every part is required; the three context-period strings and the Parameters map go as
     * separate form parts beside the report file.
     */
    @PostMapping(value = "/UploadFile",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
            produces = "*/*")
    String upload(@RequestPart(value = "ContextPeriod.Instant",required = true ) String contextPeriodInstant,
                @RequestPart(value = "ContextPeriod.DurationStart",required = true) String contextPeriodDurationStart,
                @RequestPart(value = "ContextPeriod.DurationEnd",required = true) String contextPeriodDurationEnd,
                @RequestPart(value = "Parameters", required = true) Map<String, String> parameters ,
                @RequestPart(value = "report",required = true) MultipartFile xbrl);

    @GetMapping(value = "/GetXmlXbrlFile",
            produces = MediaType.ALL_VALUE)
    byte[] getXmlXbrlFile(@RequestParam("reportId") String reportId);

    @PostMapping(value = "/Import",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
            produces = MediaType.ALL_VALUE)
    public ResponseEntity<?> documentImport(@RequestPart("ReportId") String xbrlId,
                                            @RequestPart("Rewrite") Boolean rewriteOldData,
                                            @RequestPart("CheckBelonging") Boolean checkBelonging,
                                            @RequestPart("ReplacePeriods") boolean replacePeriods,
                                            @RequestPart("ImportedReport") MultipartFile importedReport);

    /**
     * Overload of the same /Import endpoint that leaves out the Rewrite and CheckBelonging parts,
     * so the core receives only the report id, the period flag and the file.
     */
    @PostMapping(value = "/Import",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
            produces = MediaType.ALL_VALUE)
    public ResponseEntity<?> documentImport(@RequestPart("ReportId") String xbrlId,
                                            @RequestPart("ReplacePeriods") boolean replacePeriods,
                                            @RequestPart("ImportedReport") MultipartFile importedReport);


    /**
     * Returns the core's validation response body as a plain string for the given reportId.
     */
    @GetMapping(value = "ValidateById",
            produces = MediaType.ALL_VALUE)
    public String reportValidate(@RequestParam("reportId") String reportId);
    }
