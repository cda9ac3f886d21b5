/*
 * Asks the xbrl core over HTTP for its version as a plain string and returns a Mono, which
 * VersionsService subscribes to at startup. A failing request is retried under the
 * coreVersionRetry settings before the fallback applies.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import io.github.resilience4j.retry.annotation.Retry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Component
public class XbrlCoreVersionFetcher {
    private static final Logger log = LoggerFactory.getLogger(XbrlCoreVersionFetcher.class);

    @Autowired
    private WebClient webClientXbrlCore;

    @Retry(name = "coreVersionRetry", fallbackMethod = "fallbackVersion")
    public Mono<String> fetchCoreVersion() {
        return webClientXbrlCore.get()
                .uri("/api/Log/Version")
                .retrieve()
                .bodyToMono(String.class)
                .doOnSuccess(version -> log.info("Received xbrl core version: {}", version))
                .doOnError(e -> log.error("Error fetching xbrl core version"));
    }

    /**
     * Its signature matches fetchCoreVersion plus a Throwable, which resilience4j needs to select
     * it; it logs the cause and yields an empty string.
     */
    private Mono<String> fallbackVersion(Throwable t) {
        log.warn("Fallback triggered for xbrl core version", t);
        return Mono.just("");
    }
}
