package ru.ixravik.uc.plugin.conveyor.controller;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ixravik.uc.plugin.conveyor.config.FeignConfig;
import ru.ixravik.uc.plugin.conveyor.dto.report.XbrlReportShortRegisterDto;

@FeignClient(value="xbrlDocument", 
			url="${xbrlCore.url}api/Document", 
			configuration  = FeignConfig.class)
public interface XbrlDocumentController {

	/**
	 * Sends GET .../Info?reportId=... and maps the JSON reply onto the DTO.
	 */
	@GetMapping("/Info")
	public XbrlReportShortRegisterDto getReportInfo(@RequestParam("reportId") String reportId);
}
