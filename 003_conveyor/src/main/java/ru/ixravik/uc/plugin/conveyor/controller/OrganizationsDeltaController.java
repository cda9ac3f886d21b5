/*
 * Declares a Feign client named delta that calls the organization API of a service on localhost,
 * on the port taken from the delta.shell.port property, with FeignConfig customizing the client.
 * Every method forwards a caller-supplied Authorization header value as is, adds query parameters,
 * and decodes the reply into a Result or a raw String.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ixravik.uc.plugin.conveyor.config.FeignConfig;
import ru.ixravik.uc.plugin.conveyor.model.Result;

/**
 * The delta.shell.port placeholder must resolve when the client is created, or startup fails.
 */
@FeignClient(value = "delta", url = "http://localhost:${delta.shell.port}/organization-api", configuration = FeignConfig.class)
public interface OrganizationsDeltaController {

    @GetMapping("/organization-actual-now")
    Result getOrgByActualNow(@RequestHeader(value = "Authorization") String authorizationToken, @RequestParam("guid") String guid);

    @GetMapping("/organization-actual-now-by-regnum")
    String getOrgActualNowByRegnum(@RequestHeader(value = "Authorization") String authorizationToken, @RequestParam("filial") String filial, @RequestParam("regNum") String regNum);

    @GetMapping("/organization-actual-on-date")
    String getOrgActualByDate(@RequestHeader(value = "Authorization") String authorizationToken, @RequestParam("date") String date, @RequestParam("guid") String guid);

    @GetMapping("/organization-actual-on-date-by-regnum")
    String getOrgActualOnDateByRegnum(@RequestHeader(value = "Authorization") String authorizationToken, @RequestParam("dateTime") String dateTime, @RequestParam("filial") String filial,
                                      @RequestParam("regNum") String regNum);

    /**
     * The only POST call; guid is sent as a query parameter and no request body is written.
     */
    @PostMapping("/organization/use")
    String signOrgUse(@RequestHeader(value = "Authorization") String authorizationToken, @RequestParam("guid") String guid);

    @GetMapping("/organizations-active")
    Result getOrgActive(@RequestHeader(value = "Authorization") String authorizationToken);

    @GetMapping("/organizations-archive")
    String getOrgArchive(@RequestHeader(value = "Authorization") String authorizationToken);

}
