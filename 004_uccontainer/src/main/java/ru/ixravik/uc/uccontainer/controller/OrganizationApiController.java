/*
 * Exposes organization profile lookups and one update over HTTP under the organization-api path,
 * as a thin layer over OrganizationService. Each handler logs the request, passes its parameters
 * unchanged to one service method and returns that method's Result as the response body. Result
 * codes, messages and data shapes are therefore decided entirely by the service. The injected
 * service is the only state, and the handlers need no call order. Every parameter is required, so
 * Spring rejects a request that lacks one before the handler runs.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.OrganizationService;

/**
 * Запросы к сервису по работе с реквизитами организаций
 */
@Slf4j
@SwaggerDefinition(
	    tags = {
	            @Tag(name = "Управление профилями организаций", description = "Профили организаций")
	    }
	)
@Api(value="Управление профилями организаций", tags = {"Управление профилями организаций"})
@RestController
@RequestMapping("organization-api")
public class OrganizationApiController {

	// Field injection by Spring. Each handler dereferences this field, so the controller works
	// only as a Spring-managed bean; created with new, the field stays null.
	@Autowired
	private OrganizationService organizationService;

	/*
	 * ----------------------------------------------------------------
	 * 		ОРГАНИЗАЦИИ
	 */

	/**
	 * Вывод всех активных профилей организаций
	 */
	@ApiOperation(value = "Получение всех активных профилей организаций",
			notes = "возвращает Result {int resultCode, String message, List<OrganizationApiDto> data}")
	@GetMapping("organizations-active")
	public Result getAllActiveOrganizations()
	{
		// Logging comes before delegation, so the request is logged even when the service then
		// fails or returns an error code.
		log.info("GET organization-api/organizations-active");
		// The list arrives in the Result data field, and choosing which profiles are active
		// happens in the service, not here.
		return organizationService.getAllActiveOrganizationsApiDto();
	}

	/**
	 * Вывод всех архивных профилей организаций
	 */
	@ApiOperation(value = "Получение всех архивных профилей организаций",
			notes = "возвращает Result {int resultCode, String message, List<OrganizationApiDto> data}")
	@GetMapping("organizations-archive")
	public Result getAllArchivedOrganizations()
	{
		log.info("GET organization-api/organizations-archive");
		// This has the same shape as the active list, and the service alone decides which profiles
		// count as archived.
		return organizationService.getAllArchivedOrganizationsApiDto();
	}

	/**
	 * Вывод актуальных на сейчас реквизитов одной организации
	 */
	@ApiOperation(value = "Возвращает актуальные на настоящий момент времени реквизиты одной организации",
			notes = "возвращает Result {int resultCode, String message, OrganizationApiDto data}")
	@GetMapping("organization-actual-now")
	public Result getOrganizationActualNowByGuid(@ApiParam(name= "guid", value= "Идентификатор профиля организации") @RequestParam(name = "guid") String guid)
	{
		log.info("GET organization-api/organization-actual-now: guid={}",guid);
		// The guid is passed on as received, with no trimming or format check here. Whatever the
		// service returns for an unknown guid is what the client sees.
		return organizationService.getOrganizationActualNowByGuidApiDto(guid);
	}

	/**
	 * Вывод реквизитов одной организации, действительные на указанную дату
	 */
	@ApiOperation(value = "Возвращает реквизиты одной организации, действительные на указанную дату",
			notes = "возвращает Result {int resultCode, String message, OrganizationApiDto data}")
	@GetMapping("organization-actual-on-date")
	public Result getOrganizationActualOnDateByGuid(@ApiParam(name= "guid", value= "Идентификатор профиля организации") @RequestParam(name = "guid") String guid,
			@ApiParam(name= "date", value= "Дата и время актуальности") @RequestParam(name = "date") LocalDateTime dateTime)
	{
		// Spring converts the date parameter to LocalDateTime before the method runs. If the value
		// cannot be parsed, the request fails with a binding error and the service is never
		// called.
		log.info("GET organization-api/organization-actual-on-date: guid={}, date={}",guid, dateTime);
		return organizationService.getOrganizationActualOnDateByGuidApiDto(guid, dateTime);
	}

	/**
	 * Вывод актуальных на сейчас реквизитов организации/организаций по регистрационному номеру и номеру филиала
	 */
	@ApiOperation(value = "Возвращает актуальные на настоящий момент времени реквизиты организации/организаций по регистрационному номеру и номеру филиала",
			notes = "возвращает Result {int resultCode, String message, OrganizationApiDto data}")
	@GetMapping("organization-actual-now-by-regnum")
	public Result getOrganizationActualNowByRegNumAndBranchNum(
			@ApiParam(name= "regNum", value= "Регистрационный номер организации") @RequestParam(name = "regNum") String regNum,
			@ApiParam(name= "filial", value= "Номер филиала") @RequestParam(name = "filial") String filial)
	{
		// Both regNum and filial are required strings. The summary allows several organizations to
		// match, and whether the data holds one object or many is left to the service.
		log.info("GET organization-api/organization-actual-now-by-regnum: regNum={}, filial={}",regNum, filial);
		return organizationService.getOrganizationActualNowByRegNumAndFilialApiDto(regNum, filial);
	}

	/**
	 * Вывод актуальных на дату реквизиты организации/организаций по регистрационному номеру и номеру филиала
	 */
	@ApiOperation(value = "Возвращает актуальные на дату реквизиты организации/организаций по регистрационному номеру и номеру филиала",
			notes = "возвращает Result {int resultCode, String message, OrganizationApiDto data}")
	@GetMapping("organization-actual-on-date-by-regnum")
	public Result getOrganizationActualOnDateByRegNumAndBranchNum(
			@ApiParam(name= "regNum", value= "Регистрационный номер организации") @RequestParam(name = "regNum") String regNum,
			@ApiParam(name= "filial", value= "Номер филиала") @RequestParam(name = "filial") String filial,
			@ApiParam(name= "dateTime", value= "Дата и время актуальности") @RequestParam(name = "dateTime") LocalDateTime dateTime)
	{
		// This endpoint reads its moment from the dateTime parameter, while
		// organization-actual-on-date reads it from date, so clients must use the name that
		// matches each path.
		log.info("GET organization-api/organization-actual-on-date-by-regnum: regNum={}, filial={}, date={}",regNum, filial, dateTime);
		return organizationService.getOrganizationActualOnDateByRegNumAndFilialApiDto(regNum, filial, dateTime);
	}

	/**
	 * Отметить пользуемую организацию
	 * 
	 * @return Result
	 */
	@ApiOperation(value = "Отметить профиль организации как используемый",
			notes = "возвращает Result {int resultCode, String message}")
	@PostMapping("organization/use")
	public Result setUseOrganization(@ApiParam(name= "guid", value= "Гуид профиля организации") @RequestParam("guid") String guid)
	{
		// Only the path is logged here; unlike the read handlers, the guid is not included.
		log.info("POST organization-api/organization/use");

		// This is the only POST handler. The guid is bound as a request parameter, from the query
		// string or a form field, not from a JSON body.
		return organizationService.setUseOrganization(guid);
	}

}
