/*
 * Exposes report-agreement operations under /report-agreements, each a direct delegation to
 * AgreementService. Handlers only bind query parameters or the JSON body and return the service's
 * Mono<Result> unchanged, so validation, storage and error codes all come from the service. The
 * controller holds no state besides the injected service.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.service.AgreementService;

@RestController
@RequestMapping("/report-agreements")
public class AgreementController {
	private static final Logger log = LoggerFactory.getLogger(AgreementController.class);
	
    @Autowired
    AgreementService agreementService;

    @GetMapping("/getAgreement")
    public Mono<Result> getAgreement(@RequestParam("id_doc") String idDoc) {
    	return agreementService.getAgreementResponse(idDoc);
    }
    
    @PostMapping("/getAgreementList")
    public Mono<Result> getAgreementList(@RequestBody List<String> idDocList) {
    	return agreementService.getAgreementResponseList(idDocList);
    }


    @PostMapping("/addVisaAgreement")
    public Mono<Result> addVisaAgreement(@RequestParam("id_doc") String idDoc,
    		@RequestParam("usersId") List<String> usersId) {
    	return agreementService.addVisaAgreement(idDoc, usersId);
    }
    
    @PostMapping("/deleteVisaAgreement")
    public Mono<Result> deleteVisaAgreement(
    		@RequestParam("id") Long id) {
    	return agreementService.deleteVisaAgreement(id);
    }
    
    @PostMapping("/updateAgreement")
    public Mono<Result> updateAgreement(
    		@RequestParam("idDoc") String idDoc,
    		@RequestParam(name = "repTypeAgreement",required = false) Integer repTypeAgreement,
    		@RequestParam(name = "userId",required = false) String userId,
    		@RequestParam(value = "checkSend", required=false) Boolean isCheckSend) {
    	return agreementService.updateAgreement(idDoc, repTypeAgreement, userId, isCheckSend);
    }

    @PostMapping("/updateStatusAgreement")
    public Mono<Result> updateStatusAgreement(
    		@RequestParam("idDoc") String idDoc,
    		@RequestParam("repStatusAgreement") int repStatusAgreement) {
    	return agreementService.updateStatusAgreement(idDoc, repStatusAgreement);
    }

    @PostMapping("/updateVisa")
    public Mono<Result> updateVisa(
    		@RequestParam("id") Long id,
    		@RequestParam(name = "visaAgreement",required = false) Integer visaAgreement,
    		@RequestParam(name = "num", required = false) Long num,
    		@RequestParam(name = "comment",required = false) String comment) {
    	return agreementService.updateVisa(id, visaAgreement, num, comment);
    }
    
    @GetMapping("/getUsersListWithAccess")
    public Mono<Result> getUsersListWithAccess(@RequestParam("idDoc") String idDoc) {
    	return agreementService.getUsersListWithAccess(idDoc);
    }

}
