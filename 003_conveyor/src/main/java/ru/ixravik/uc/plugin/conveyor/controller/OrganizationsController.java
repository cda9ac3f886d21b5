/*
 * Exposes organization lookups under /organization-api as reactive endpoints. Each one passes its
 * request parameters straight to OrganizationsService and returns that service's Mono unchanged,
 * so results and errors come only from the service. The first seven routes repeat the paths and
 * parameter names of the OrganizationsDeltaController Feign client, without its Authorization
 * header. The last three, which list organizations with access, agreement or user meta status,
 * have no counterpart there.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.dto.OrgWithUserMetaStatus;
import ru.ixravik.uc.plugin.conveyor.dto.report.OrganizationDto;
import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.service.OrganizationsService;

@RestController
@RequestMapping("/organization-api")
public class OrganizationsController {
    private static final Logger log = LoggerFactory.getLogger(OrganizationsController.class);

    /**
     * Field-injected, and the only collaborator; the controller keeps no state of its own.
     */
    @Autowired
    OrganizationsService organizationsService;

    /**
     * This route and getOrgActive emit a Result wrapper, while the other lookups emit raw strings
     * or DTO lists.
     */
    @GetMapping("/organization-actual-now")
    public Mono<Result> getOrgByActualNow(@RequestParam("guid") String guid) {
        return organizationsService.getOrgByActualNow(guid);
    }

    @GetMapping("/organization-actual-now-by-regnum")
    public Mono<String> getOrgActualNowByRegnum(@RequestParam("filial") String filial, @RequestParam("regNum") String regNum) {
        return organizationsService.getOrgActualNowByRegnum(filial, regNum);
    }

    @GetMapping("/organization-actual-on-date")
    public Mono<String> getOrgActualByDate(@RequestParam("date") String date, @RequestParam("guid") String guid) {
        return organizationsService.getOrgActualByDate(date, guid);
    }

    @GetMapping("/organization-actual-on-date-by-regnum")
    public Mono<String> getOrgActualOnDateByRegnum(@RequestParam("dateTime") String dateTime, @RequestParam("filial") String filial,
                                                   @RequestParam("regNum") String regNum) {
        return organizationsService.getOrgActualOnDateByRegnum(dateTime, filial, regNum);
    }

    /**
     * The only POST route; guid travels as a query parameter, not in the body.
     */
    @PostMapping("/organization/use")
    public Mono<String> signOrgUse(@RequestParam("guid") String guid) {
        return organizationsService.signOrgUse(guid);
    }

    @GetMapping("/organizations-active")
    public Mono<Result> getOrgActive() {
        return organizationsService.getOrgActive();
    }

    @GetMapping("/organizations-archive")
    public Mono<String> getOrgArchive() {
        return organizationsService.getOrgArchive();
    }

    @GetMapping("/organizations-with-access")
    public Mono<List<OrganizationDto>> getOrgWithAccessStatus() {
        return organizationsService.getOrgWithAccessStatus();
    }

    @GetMapping("/organizations-with-userMetaStatus")
    public Mono<List<OrgWithUserMetaStatus>> getOrgListWithUserMetaStatus(@RequestParam("uid") String uid) {
        return organizationsService.getOrgListWithUserMetaStatus(uid);
    }

    @GetMapping("/organizations-with-access-and-agreement")
    public Mono<List<OrganizationDto>> getOrgWithAccessStatusAndAgreement() {
        return organizationsService.getOrgWithAccessStatusAndAgreement();
    }
}
