/*
 * Serves user status metadata under /aib-api. Most handlers first wait for
 * SecurityServiceImpl.hasAIB() and call AibStatusService only when it emits true. Otherwise they
 * answer with a Result carrying code 1 and an access-denied message, or with HTTP 403 for the
 * Excel export. getStatusMetaWithAccess does no such check.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.service.AibStatusService;
import ru.ixravik.uc.plugin.conveyor.service.SecurityServiceImpl;

@RestController
@RequestMapping("/aib-api")
public class AibStatusController {
	private static final Logger log = LoggerFactory.getLogger(AibStatusController.class);

    @Autowired
    AibStatusService aibStatusService;
    
    @Autowired
    SecurityServiceImpl securityService;

    @GetMapping("/getUserStatusMeta")
    public Mono<Result> getStatusMeta( 
    		@RequestParam("uid") String userId,
    		@RequestParam("guid") String orgId,
    		@RequestParam(value = "version", required=false) String version
    		) {
    	// The service call sits inside map, so it runs only after hasAIB emits a value. The
    	// service returns a plain Result, so the call runs synchronously on the thread that
    	// delivers that value.
    	return securityService.hasAIB().map(hasAib -> { 			
        	if (hasAib) {
        		return aibStatusService.getStatusMeta(userId, orgId, version);
        	}
        	return new Result(1, "Отказано в доступе", null);
        });
    }
    
    @PostMapping("/saveUserStatusMeta")
    public Mono<Result> saveStatusMeta( 
    		@RequestParam("uid") String userId,
    		@RequestParam("sid") String statusId,
    		@RequestParam(value="nfoTypeId",required = false) Long nfoTypeId, 
    		@RequestParam(value = "reportTypeId", required = false) Long reportTypeId,
    		@RequestParam(value = "reportPeriodTypeId", required = false) Long reportPeriodTypeId,
    		@RequestParam("guid") String orgId,
    		@RequestParam("version") String version
    		) {
    	return securityService.hasAIB().map(hasAib -> { 			
        	if (hasAib) {
    	    	return aibStatusService.saveStatusMeta(userId, statusId, nfoTypeId, reportTypeId, reportPeriodTypeId, orgId, version);
        	}
        	return new Result(1, "Отказано в доступе", null);
        });
    }
    
    /**
     *   Удаляется статус с идентификатором {id}
     */
    @DeleteMapping("/deleteUserStatusMeta")
    public Mono<Result> deleteStatusMeta(
    		@RequestParam("id") Long id
    		) {
    	return securityService.hasAIB().map(hasAib -> { 			
        	if (hasAib) {
        	    return aibStatusService.deleteStatusMeta(id);
        	}
        	return new Result(1, "Отказано в доступе", null);
        });
    }
    
    @GetMapping("/getStatusMetaWithAccess")
    public Mono<Result> getStatusMetaWithAccess(@RequestParam("guid") String orgId
    		) {
    	// Delegates directly, with no hasAIB check, so any caller that reaches this path gets the
    	// service's answer.
    	return aibStatusService.getStatusMetaWithAccess(orgId);
    }
    
    @GetMapping("/saveStatusesToExcel")
public Mono<ResponseEntity<Object>> saveStatusesToExcel() {
    	// Denial here is an empty 403 ResponseEntity rather than a Result, because this endpoint
    	// returns whatever response entity the service builds for the Excel file.
    	return securityService.hasAIB().map(hasAib -> { 			
        	if (hasAib) {
        		return aibStatusService.getExcelAccess();
        	}
        	return new ResponseEntity<Object>(HttpStatus.FORBIDDEN);
        });
}
}
