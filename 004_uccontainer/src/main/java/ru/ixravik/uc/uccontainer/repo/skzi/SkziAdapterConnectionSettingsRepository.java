/*
 * Spring Data CRUD repository for SkziAdapterConnectionSettings keyed by Long id, adding lookup
 * and bulk delete by name.
 */
package ru.ixravik.uc.uccontainer.repo.skzi;

import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.skzi.SkziAdapterConnectionSettings;

@Repository
public interface SkziAdapterConnectionSettingsRepository extends CrudRepository<SkziAdapterConnectionSettings, Long> {

    /**
     * Empty Optional when no row has that name.
     */
    Optional<SkziAdapterConnectionSettings> findByName(String name);

    /**
     * A derived delete loads the matching entities and removes each, so it must run inside a
     * transaction; when no row has the name, nothing is deleted.
     */
    @Transactional
    @Modifying
    void deleteAllByName(String name);
}
