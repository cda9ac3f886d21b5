/*
 * Requests a pc-routes listing from the shell service over HTTP using the caller's credentials. It
 * takes the current authentication from SecurityService and builds a GET to
 * transport-package-out/pc-routes on ConveyorApplication.shellUrl. It adds the bearer header
 * through authHeaders(auth, h) and returns the response body as a string.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.ConveyorApplication;

/**
 * Адаптер к shell.
 * Производит  вызов методов shell и возвращает их результаты.
 *
 */
@Service
public class ShellAdapterImpl implements ShellAdapter  {
  private static final Logger log = LoggerFactory.getLogger(ShellAdapterImpl.class);

  @Autowired
  SecurityService security;

  @Override
  public Mono<String> getPcRoutes(Integer tpkgOutId) {

    // If the reactive context holds no authentication, the request is never sent and the result
    // completes empty.
    return security.getAuthentication() // текущие полномочия
         .flatMap(auth -> {
           return WebClient.create(ConveyorApplication.shellUrl)
                .get()
                .uri(uriBuilder -> {
                  uriBuilder = uriBuilder.path("transport-package-out/pc-routes");
                  // A null id omits the query parameter and requests the bare path.
                  if (tpkgOutId != null) {
                    uriBuilder = uriBuilder.queryParam("tpkgOutId", tpkgOutId);
                  }
                  return uriBuilder.build();
                })
                .headers(h -> security.authHeaders(auth, h))
                .exchangeToMono(response -> {
                  // The body is read whatever the response status, so an error body is returned as
                  // the string too.
                  return response.bodyToMono(String.class);
                });
        }
         );
  }

}
