/*
 * Passes taxonomy metadata from MetadataUpdater straight through under /api. Each handler returns
 * the service's Mono<String>, which is written as the response body with an application/json
 * content type. The string must therefore already be serialized JSON.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.service.MetadataUpdater;

@RestController
@RequestMapping("/api")
public class ApiController {
	private static final Logger log = LoggerFactory.getLogger(ApiController.class);

    @Autowired
    MetadataUpdater metaUpdater;

    @GetMapping(value = "/Taxonomy/List", produces = "application/json")
    public Mono<String> getTaxList() {
        return  metaUpdater.getTaxonomyList();
    }
    
    @GetMapping(value = "/Taxonomy/EntryPointExtended", produces = "application/json")
    public Mono<String> getExtendedEntryPointList(
            @RequestParam String taxonomyId) {
        return  metaUpdater.getExtendedEntryPointList(taxonomyId);
    }
}
