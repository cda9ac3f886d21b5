/*
 * CRUD access to UISettings, plus a lookup returning every UISettings row of one profile as a list
 * that is empty when the profile has none.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.profiledb.UISettings;

public interface UISettingsRepository extends CrudRepository<UISettings, Long> {
    @Query("SELECT uis FROM UISettings uis WHERE  uis.deltaProfile = :profile")
    List<UISettings> getUISettings(@Param("profile") DeltaProfiles profile);
}
