/*
 * Serves /services endpoints that tell the front end how to reach one plugin connection and that
 * report the core service's monitoring status. The connection handler builds a small map chosen by
 * SecurityService.isOauth2. The status handler calls the core over WebClient, using the URL held
 * by the constructor-injected WebProperties. Both handlers wrap their data in a Result with code
 * 0.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.service.SecurityService;
import ru.ixravik.uc.plugin.conveyor.service.WebProperties;

@RestController
@RequestMapping("/services")
@SuppressWarnings("Duplicates")
public class ServiceController {
    private static final Logger log = LoggerFactory.getLogger(ServiceController.class);

    @Autowired
    SecurityService security;

    @GetMapping("/connection/vkord")
    public Mono<Result> getVkordConnection()  {

        // With OAuth2 the map holds only a path entry, otherwise only a port entry, so the front
        // end gets exactly one of the two keys.
        Map<String, String> parameters = new HashMap<>();

            if (security.isOauth2()) {
                parameters.put("path", "/plugin/vkord/VKORD.js");
            }
            else {
                parameters.put("port", "5570");
            }
        log.info("Отправляем ссылку вкорда на фронт");
        return Mono.just(new Result(
                    0,
                    "", parameters));
    }

    @GetMapping("/coreStatus")
    public Mono<Result> getCoreStatus() {
      // A new WebClient is created on every call to the core at xbrlCore.url. The body
      // is read whatever the status code is. An empty body skips flatMap, so the endpoint
      // completes with no Result.
      return WebClient.create(webProperties.CORE_URL).get().uri("api/Log/GetMonitoringInfo").exchangeToMono(t -> t.bodyToMono(String.class))
              .flatMap(
                      r -> {
                          return Mono.just(new Result(0,
                                  "Успешно",
                                  r));
                      }
              );
    }




    /**
     * Set once through the constructor; getCoreStatus reads CORE_URL from it on every call.
     */
    private final WebProperties webProperties;
    public ServiceController(final WebProperties webProperties) {
        this.webProperties = webProperties;
    }
}
