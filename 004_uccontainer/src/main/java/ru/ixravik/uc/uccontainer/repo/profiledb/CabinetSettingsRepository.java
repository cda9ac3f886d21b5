/*
 * Looks up the single CabinetSettings row tied to a DeltaProfiles entity.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.profiledb.CabinetSettings;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;

@Repository
public interface CabinetSettingsRepository  extends CrudRepository<CabinetSettings, Long> {
    /**
     * If more than one row matches the profile, Spring Data throws instead of picking one. No
     * match gives an empty Optional.
     */
    @Query("SELECT cs FROM CabinetSettings cs WHERE  cs.deltaProfile = :profile"
    )
    Optional<CabinetSettings> getCabinetSettings(
            @Param("profile") DeltaProfiles profile
    );
}
