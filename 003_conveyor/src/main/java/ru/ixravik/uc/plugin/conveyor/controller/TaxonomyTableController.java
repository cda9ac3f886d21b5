/*
 * Exposes /taxonomy endpoints that read outgoing-package routes as a JSON string and that save,
 * delete and list taxonomy routes keyed by version. Each handler passes its arguments straight to
 * TaxonomyTableService.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.repository.query.Param;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.plugin.conveyor.dao.KeyValue;
import ru.ixravik.uc.plugin.conveyor.service.TaxonomyTableService;

@RestController
@RequestMapping("/taxonomy")
public class TaxonomyTableController {

    @Autowired
    TaxonomyTableService taxonomyTableService;


    /**
     * Returns the service's route string as the JSON response without parsing it.
     */
    @GetMapping(value = "/pc-routes", produces = MediaType.APPLICATION_JSON_VALUE)
    public String getOutgoingPackages(){
        return taxonomyTableService.getOutgoingPackages();
    }

    /**
     * Both version and route are required query parameters, and the handler returns no body.
     */
    @PostMapping("/save-route")
    @io.swagger.v3.oas.annotations.Operation(description = "Сохранение маршрута таксономии")
    public void saveTaxonomyRoute(@RequestParam("version") String version,
                                  @RequestParam("route") String route) {
        taxonomyTableService.saveTaxonomyRoute(version, route);
    }

    @PostMapping("/delete-route")
    @io.swagger.v3.oas.annotations.Operation(description = "Удаление маршрута таксономии")
    public void deleteTaxonomyRoute(@RequestParam("version") String version) {
        taxonomyTableService.deleteTaxonomyRoute(version);
    }

    @GetMapping("get-routes")
    @io.swagger.v3.oas.annotations.Operation(description = "Получение маршрутов таксономии")
    public List<KeyValue> getTaxonomiesRoute(@Param("version") String... version) {
        return taxonomyTableService.getTaxonomiesRoute(version);
    }

}
