/*
 * Exposes one JSON GET endpoint at /transport-package-out/pc-routes that passes an optional
 * tpkgOutId to ShellAdapter and returns its string response unchanged.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.service.ShellAdapter;

@RestController
@RequestMapping
public class ShellAdapterController {

    private static final Logger log = LoggerFactory.getLogger(ShellAdapterController.class);

    @Autowired
    ShellAdapter adapter;

    /**
     * tpkgOutId is optional and reaches the adapter as null when omitted; a non-numeric value
     * fails binding as an Integer.
     */
    @GetMapping(value = "/transport-package-out/pc-routes", produces = MediaType.APPLICATION_JSON_VALUE)
    public Mono<String> getPcRoutes(@RequestParam(name = "tpkgOutId", required = false) Integer tpkgOutId) {
        return adapter.getPcRoutes(tpkgOutId);
    }
}
