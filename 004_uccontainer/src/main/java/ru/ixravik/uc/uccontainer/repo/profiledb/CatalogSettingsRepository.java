/*
 * Reads and deletes the CatalogSettings rows belonging to one DeltaProfiles entity. A profile can
 * own several rows, so reads return a list.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.profiledb.CatalogSettings;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;

@Repository
public interface CatalogSettingsRepository extends CrudRepository<CatalogSettings, Long> {

    @Query("SELECT cs FROM CatalogSettings cs WHERE  cs.deltaProfile = :profile")
    List<CatalogSettings> getCatalogSettings(
            @Param("profile") DeltaProfiles profile
    );

    @Transactional
    @Modifying
    @Query("DELETE FROM CatalogSettings cs WHERE cs.deltaProfile = :profile")
    void deleteCatalogSettings(
            @Param("profile") DeltaProfiles profile
    );
}
