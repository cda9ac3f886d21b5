/*
 * Exposes profile catalog operations over HTTP under /profile/catalog. A GET reads the catalogs
 * for an account taken from the path, while POST and PUT take a Profile from the request body to
 * create or update a catalog. Each handler passes its input straight to ProfileCatalogService and
 * returns that service's Result unchanged, so validation and storage happen in the service.
 */
package ru.ixravik.uc.uccontainer.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;
import ru.ixravik.uc.uccontainer.service.ProfileCatalogService;

@RestController
@RequestMapping("/profile/catalog")
public class ProfileCatalogController {

	private static final Logger log = LoggerFactory.getLogger(ProfileCatalogController.class);

	@Autowired
	private ProfileCatalogService profileCatalogService;

	@GetMapping("/{account}")
	public Result getCatalogsList(@PathVariable("account") String account) {
		return profileCatalogService.getCatalogsList(account);
	}

	@PostMapping
	public Result createCatalog(@RequestBody Profile profile) {
		return profileCatalogService.createCatalog(profile);
	}

	@PutMapping
	public Result updateCatalog(@RequestBody Profile profile) {
		// PUT calls updateCatalogsList, not a method named like the handler, and passes the whole
		// Profile body.
		return profileCatalogService.updateCatalogsList(profile);
	}
}
