/*
 * Declares a Feign client for the core's api/Taxonomy endpoints, appended directly to the
 * xbrlCore.url property. By taxonomyId it fetches a taxonomy's entry points, their extended form
 * and the taxonomy info, and it lists taxonomies without parameters.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ixravik.uc.plugin.conveyor.config.FeignConfig;
import ru.ixravik.uc.plugin.conveyor.dao.NfoTypeExtendedDto;
import ru.ixravik.uc.plugin.conveyor.dao.TaxonomyEntryPointDto;
import ru.ixravik.uc.plugin.conveyor.dto.taxonomy.XbrlTaxonomyInfoDto;

@FeignClient(value = "taxonomy", url = "${xbrlCore.url}api/Taxonomy", configuration = FeignConfig.class)
public interface TaxonomyEntryPointsController {
    @GetMapping("/EntryPoints")
    List<TaxonomyEntryPointDto> getTaxonomyEntryPoints(@RequestParam("taxonomyId")String taxonomyId);

    @GetMapping("/EntryPointExtended")
    List<NfoTypeExtendedDto> getEntryPointExtended(@RequestParam("taxonomyId")String taxonomyId);

    @GetMapping("/Info")
    XbrlTaxonomyInfoDto getXbrlTaxonomyInfo(@RequestParam("taxonomyId")String taxonomyId);

    /**
     * Takes no parameters and returns the taxonomy info list the core sends.
     */
    @GetMapping("/List")
    List<XbrlTaxonomyInfoDto> getXbrlTaxonomyList();

}
