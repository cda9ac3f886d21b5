/*
 * Serves read-only settings over HTTP under the params path by handing each GET request to
 * ParamsService and returning its Result unchanged. Two handlers take a pluginId from the URL path
 * and pass it on as a string, while the email handler takes no input. The injected service is the
 * only state, and no call order is needed.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.ParamsService;

@Api(value="Настройки СЭП и каталогов для расширений", tags = {"Настройки СЭП и каталогов для расширений"})
@Slf4j
@RestController
@RequestMapping("params")
public class ParamsController {

	// Injected by Spring, and every handler depends on it.
	@Autowired
	private ParamsService paramsService;
	
	@ApiOperation(value = "Получение параметров СЭП заданного расширения",
			notes = "Параметры СЭП заданного расширения",
			response = Result.class)
	@GetMapping("email")
	public Result getEmailParams () {
		// No plugin id or other input reaches this call, so every caller receives the same
		// parameters. Nothing in this controller logs requests.
		return paramsService.getEmailParamsClear();

	}
	
	@ApiOperation(value = "Получение списка каталогов заданного расширения",
			notes = "Список каталогов заданного расширения",
			response = Result.class)
	@GetMapping("{pluginId}/catalog")
	public Result getCatalogues (@PathVariable (name = "pluginId") @ApiParam (name = "pluginId", value = "Идентификатор расширения uncl_core.plugins.plugin_id", example = "325476") String pluginId) {
		// pluginId is bound from the path segment as a String with no numeric check, so a
		// non-numeric id is passed straight on. The example value only fills the API
		// documentation.
		return paramsService.getCatalogParams(pluginId);
	}
	
	@ApiOperation(value = "Получение списка каталогов заданного расширения с учетом системных настроек и настроек профиля",
			notes = "Список каталогов заданного расширения",
			response = Result.class)
	@GetMapping("{pluginId}/active-catalogs")
	public Result getActiveCatalogues (@PathVariable (name = "pluginId") @ApiParam (name = "pluginId", value = "Идентификатор расширения uncl_core.plugins.plugin_id", example = "325476") String pluginId) {
		// This takes the same input as the catalog handler but calls a separate service method, so
		// the two endpoints can return different lists for one plugin.
		return paramsService.getActiveCatalogsParams(pluginId);
	}
}
