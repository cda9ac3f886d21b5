/*
 * Reads, deletes and updates CommonProperties rows by their name column through JPQL. Each
 * modifying method joins an active transaction or opens its own. An update writes value and the
 * encrypted flag together.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.CommonProperties;

@Repository
public interface CommonPropertiesRepo extends CrudRepository<CommonProperties, Long> {
    /**
     * Returns an empty Optional when no row has this name; the query expects at most one match.
     */
    @Query("SELECT cp FROM CommonProperties cp WHERE cp.name = :name")
    Optional<CommonProperties> findByName(@Param("name") String name);

    @Transactional
    @Modifying
    @Query("DELETE FROM CommonProperties cp WHERE cp.name = :name")
    void deleteByName(@Param("name") String name);

    /**
     * Flushes pending changes before the bulk update and clears the persistence context after it,
     * so entities loaded later see the new value, not stale cached copies.
     */
    @Transactional
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("UPDATE CommonProperties cp SET cp.value = :value, cp.encrypted = :encrypt WHERE cp.name = :name")
    void updateByName(@Param("name") String name, @Param("value") String value, @Param("encrypt") Integer encrypt);
}
