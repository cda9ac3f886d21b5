/*
 * Feign client for the gateway's entrypoint endpoints, resolved against the same base URL property
 * as the document client but under /entrypoint.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.gateway;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ixravik.descartes.xbrl.libs.excel.model.UnidataTemplatesTable;
import ru.ixravik.descartes.xbrl.vkord.config.feign.CustomFeignConfiguration;

/**
 * This client is registered under a different name from the document client, so both can exist
 * together.
 */
@FeignClient(name = "xbrlgatewayEntrypoint", url = "${vkord.xbrl-gateway-url}/entrypoint",
        configuration = CustomFeignConfiguration.class)
public interface entrypointController {

    /**
     * Returns the global parameters for an entry point as a raw string.
     */
    @GetMapping(value = "/global-parameters")
    String globals(@RequestParam("entryPoint") String entryPoint );

    /**
     * The period bounds are passed as strings, and the response is decoded into a map of tables
     * keyed by string.
     */
    @GetMapping(value = "/StructureTablesWithUT")
    Map<String, UnidataTemplatesTable> getStructureTablesWithUT(@RequestParam("entryPoint") String entryPoint, @RequestParam("periodEnd") String periodEnd, @RequestParam("periodStart") String periodStart );
}
