/*
 * Declares a Feign client for the shell's report-reestr-api on localhost, at the port from
 * delta.shell.port. It reads signing options as a list. It updates report agreements with a PUT
 * whose Authorization header is the caller-supplied token and whose body is a multi-value form
 * map.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

import ru.ixravik.uc.plugin.conveyor.config.FeignConfig;
import ru.ixravik.uc.plugin.conveyor.dto.SignOptionDto;

@FeignClient(value = "report-reeestr", url = "http://localhost:${delta.shell.port}/report-reestr-api", configuration = FeignConfig.class)
public interface ReportReestrDeltaController {

    @GetMapping("/sign-options")
    List<SignOptionDto> getSignOptions();


    @PutMapping("/agreements")
    Object updateReportAgreements(@RequestHeader("Authorization") String token, @RequestBody MultiValueMap<String, Object> formData);

    }
