/*
 * Contract for asynchronously fetching a route listing as text for an optional id.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import reactor.core.publisher.Mono;

public interface ShellAdapter {
    public Mono<String> getPcRoutes(Integer outTpkgId);
}
