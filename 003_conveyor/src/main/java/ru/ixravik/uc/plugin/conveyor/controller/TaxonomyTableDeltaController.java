/*
 * Declares a Feign client that fetches outgoing-package routes as a raw string from the shell's
 * tpkgout-api on localhost, at the delta.shell.port port.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

import ru.ixravik.uc.plugin.conveyor.config.FeignConfig;

@FeignClient(value = "tpkgout-api", url = "http://localhost:${delta.shell.port}/tpkgout-api", configuration = FeignConfig.class)
public interface TaxonomyTableDeltaController {

    @GetMapping("/pc-routes")
    String getOutgoingPackages();
}
