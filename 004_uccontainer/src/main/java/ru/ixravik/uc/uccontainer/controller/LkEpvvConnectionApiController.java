/*
 * Provides a single read-only endpoint that returns all connection parameters for the personal
 * account, wrapped in a Result by LkEpvvConnectionParamsSystemService.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.LkEpvvConnectionParamsSystemService;

@SwaggerDefinition(tags = {@Tag(description = "Информация о параметрах подключения к ЛК ЕПВВ", name = "Параметры подключения к ЛК ЕПВВ")})
@Api(value = "Параметры подключения к ЛК ЕПВВ", tags = {"Параметры подключения к ЛК ЕПВВ"})
@RestController
@RequestMapping(value = "/lk-epvv-connection-api")
public class LkEpvvConnectionApiController {

    private static final Logger log = LoggerFactory.getLogger(LkEpvvConnectionApiController.class);

    @Autowired
    private LkEpvvConnectionParamsSystemService lkEpvvConnectionParamsSystemService;

    @Autowired
    private DeltaSecurityService securityService;

    @GetMapping("/lk-epvv-connection-params")
    @ApiOperation(value = "Возвращает все параметры подключения к ЛК ЕПВВ",
            notes = "Возвращает Result {int resultCode, String message, List<LkEpvvConnectionParamsApiDto>")
    public Result getLkEpvvConnectionParams() {
        log.info("GET lk-epvv-connection-api/lk-epvv-connection-params");
        return lkEpvvConnectionParamsSystemService.getLkEpvvConnectionParamsApiResult();
    }
}
