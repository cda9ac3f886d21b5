/*
 * Exposes a profile's email service settings over HTTP under /profile/email-service. GET reads
 * them for the account named in the path, and PUT takes a whole Profile from the request body.
 * Both handlers delegate directly to ProfileEmailServiceService and return its Result as is, with
 * no checks of their own.
 */
package ru.ixravik.uc.uccontainer.controller;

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
import ru.ixravik.uc.uccontainer.service.ProfileEmailServiceService;

@RestController
@RequestMapping("/profile/email-service")
public class ProfileEmailServiceController {

	private static final Logger log = LoggerFactory.getLogger(ProfileEmailServiceController.class);

	@Autowired
	private ProfileEmailServiceService profileEmailServiceService;

	@GetMapping("/{account}")
	public Result getEmailServices(@PathVariable("account") String account) {
		return profileEmailServiceService.getEmailServices(account);
	}

	/**
	 * Mapped to the base path itself, so an update carries no account in the URL, only the Profile
	 * body.
	 */
	@PutMapping
	public Result updateEmailServices(@RequestBody Profile profile) {
		return profileEmailServiceService.updateEmailServices(profile);
	}
}
