/*
 * Feign client for the core service's EntryPoint resource, based at vkord.xbrl-core-url. It reads
 * an entry point's global parameters as raw text and its table structures keyed by name, within a
 * given period.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.core;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ixravik.descartes.xbrl.libs.excel.model.UnidataTemplatesTable;
import ru.ixravik.descartes.xbrl.vkord.config.feign.CustomFeignConfiguration;

@FeignClient(
        name = "xbrldirectcoreentrypoint",
        url = "${vkord.xbrl-core-url}/EntryPoint",
        configuration = {CustomFeignConfiguration.class}
)
public interface EntryPointController {

    // Returns the response body unparsed, leaving any JSON handling to the caller.
    @GetMapping("/GlobalParameters")
    String globals(@RequestParam("entryPoint") String entryPoint);

    // Both period bounds are sent as plain strings, formatted by the caller.
    @GetMapping("/StructureTablesWithUT")
    Map<String, UnidataTemplatesTable> getStructureTablesWithUT(@RequestParam("entryPoint") String entryPoint,
                                                                @RequestParam("periodEnd") String periodEnd,
                                                                @RequestParam("periodStart") String periodStart);

}
