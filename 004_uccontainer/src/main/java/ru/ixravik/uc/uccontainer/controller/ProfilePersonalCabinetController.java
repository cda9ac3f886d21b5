/*
 * Serves a profile's personal cabinet parameters over HTTP under /profile/personal-cabinet. GET
 * takes an account from the path, and PUT takes a Profile from the request body. Each handler
 * passes its input to ProfilePersonalCabinetService and returns that service's Result unchanged.
 * The Swagger annotations only describe the endpoints in generated API docs and do not change
 * request handling.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;
import ru.ixravik.uc.uccontainer.service.ProfilePersonalCabinetService;

@RestController
@RequestMapping("/profile/personal-cabinet")
public class ProfilePersonalCabinetController {

	private static final Logger log = LoggerFactory.getLogger(ProfilePersonalCabinetController.class);

	@Autowired
	private ProfilePersonalCabinetService profilePersonalCabinetService;

	/**
	 * Its Swagger note says this read also checks that the profile file is correct before it
	 * returns the cabinet parameters, and that check runs inside the service.
	 */
	@GetMapping("/{account}")
    @ApiOperation(value = "Параметры личного кабинета", notes = "Проверка корректности файла профиля и получение параметров личного кабинета")
	public Result getPersonalCabinet(@PathVariable("account") String account) {
		return profilePersonalCabinetService.getPersonalCabinet(account);
	}

	/**
	 * Bound to the base path, so the update takes no account from the URL.
	 */
	@PutMapping
    @ApiOperation(value = "Обновление личного кабинета", notes = "Обновление параметров личного кабинета")
	public Result updatePersonalCabinet(@RequestBody Profile profile) {
		return profilePersonalCabinetService.updatePersonalCabinet(profile);
	}
}
