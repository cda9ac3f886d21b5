/*
 * Spring Data repository for ProfileUISettings entities keyed by Long. Spring builds its lookups
 * by uaName and elementName from the method names.
 */
package ru.ixravik.uc.uccontainer.repo.profileuisettings;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.profileuisettings.ProfileUISettings;

@Repository
public interface ProfileUISettingsRepository extends CrudRepository<ProfileUISettings, Long> {

	/**
	 * Returns null when no row matches, and fails instead of choosing when several rows share the
	 * pair; the findFirst variant below picks one row and wraps it in an Optional.
	 */
	ProfileUISettings findProfileUISettingsByUaNameAndElementName(String uaName, String elementName);
	Optional<ProfileUISettings> findFirstByUaNameAndElementName(String uaName, String elementName);

	List<ProfileUISettings> findAllByUaName(String uaName);
}
