/*
 * CRUD access to UserSettings plus a lookup by profile.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.profiledb.UserSettings;

@Repository
public interface UserSettingsRepository extends CrudRepository<UserSettings, Long> {
    /**
     * Empty when the profile has no row. Spring Data throws IncorrectResultSizeDataAccessException
     * if it has more than one.
     */
    @Query("SELECT us FROM UserSettings us WHERE  us.deltaProfile = :profile")
    Optional<UserSettings> getUserSettings(@Param("profile") DeltaProfiles profile);
}
