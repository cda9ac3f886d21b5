/*
 * Spring Data repository for UiElementParam rows, adding one JPQL lookup of a parameter by its
 * element, its name and the delta profile of that element on top of the CRUD calls inherited from
 * CrudRepository.
 */
package ru.ixravik.uc.uccontainer.repo.ui;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.ui.UiElement;
import ru.ixravik.uc.uccontainer.model.db.ui.UiElementParam;

@Repository
public interface UiElementParamRepository extends CrudRepository<UiElementParam, Long> {

    /**
     * The join limits matches to parameters whose element belongs to the given profile, so an
     * element from another profile yields an empty Optional; if several rows match, Spring Data
     * throws rather than returning one.
     */
    @Query(value = "SELECT uiep FROM UiElementParam uiep " +
            "JOIN UiElement uie ON uie = uiep.uiElement WHERE uie.deltaProfile = :profile " +
            "AND uiep.uiElement = :uiElement AND uiep.name = :name")
    Optional<UiElementParam> findByUiElementAndName(@Param("profile") DeltaProfiles profile,
                                                    @Param("uiElement") UiElement uiElement,
                                                    @Param("name") String name);
}
