/*
 * Feign client for the core service's Log resource, used to read the core's version as a plain
 * string.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.core;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

import ru.ixravik.descartes.xbrl.vkord.config.feign.CustomFeignConfiguration;

@FeignClient(
        name = "xbrldirectcorelog",
        url = "${vkord.xbrl-core-url}/Log",
        configuration = {CustomFeignConfiguration.class}
)
public interface LogController {

    @GetMapping("/Version")
    String version();

}
