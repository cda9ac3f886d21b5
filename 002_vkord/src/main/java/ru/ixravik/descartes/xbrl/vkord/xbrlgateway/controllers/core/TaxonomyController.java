/*
 * Feign client for the core service's Taxonomy resource: lists taxonomies and the entry points of
 * one taxonomy.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.core;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ixravik.descartes.xbrl.vkord.config.feign.CustomFeignConfiguration;

@FeignClient(
        name = "xbrldirectcoretaxonomy",
        url = "${vkord.xbrl-core-url}/Taxonomy",
        configuration = {CustomFeignConfiguration.class}
)
public interface TaxonomyController {

    // Both calls return raw response text for the caller to parse.
    @GetMapping("/List")
    String taxonomies();

    @GetMapping("/EntryPoints")
    String entrypoints(@RequestParam("taxonomyId") String taxonomyId);

}
