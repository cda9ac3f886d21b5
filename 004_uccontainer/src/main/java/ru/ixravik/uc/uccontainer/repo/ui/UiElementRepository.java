/*
 * Spring Data repository for UiElement rows that adds, beside inherited CRUD, one lookup of an
 * element by name within a delta profile.
 */
package ru.ixravik.uc.uccontainer.repo.ui;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.ui.UiElement;

@Repository
public interface UiElementRepository extends CrudRepository<UiElement, Long> {

    /**
     * Both profile and name must match, so a name present only under another profile gives an
     * empty Optional.
     */
    @Query("SELECT uie FROM UiElement uie WHERE uie.deltaProfile = :profile AND uie.name = :name")
    Optional<UiElement> findByName(@Param("profile") DeltaProfiles profile,
                               @Param("name") String name);


}
