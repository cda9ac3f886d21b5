/*
 * Spring Data repository for TkPackageSettings with one lookup of the settings row owned by a
 * profile.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.profiledb.TkPackageSettings;

public interface TkPackageSettingsRepository extends CrudRepository<TkPackageSettings, Long>{
    /**
     * An empty Optional means the profile has no row; Spring Data throws if the query finds more
     * than one, so one row per profile is expected.
     */
    @Query("SELECT cs FROM TkPackageSettings cs WHERE  cs.deltaProfile = :profile")
    Optional<TkPackageSettings> getTkPackageSettings(@Param("profile") DeltaProfiles profile);
    
}
