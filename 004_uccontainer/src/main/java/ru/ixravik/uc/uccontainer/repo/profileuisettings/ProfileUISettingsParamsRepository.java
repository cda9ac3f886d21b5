/*
 * Spring Data repository for ProfileUISettingsParams entities keyed by Long. It declares no
 * queries and offers only the inherited CrudRepository operations.
 */
package ru.ixravik.uc.uccontainer.repo.profileuisettings;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.profileuisettings.ProfileUISettingsParams;

@Repository
public interface ProfileUISettingsParamsRepository extends CrudRepository<ProfileUISettingsParams, Long> {

}
