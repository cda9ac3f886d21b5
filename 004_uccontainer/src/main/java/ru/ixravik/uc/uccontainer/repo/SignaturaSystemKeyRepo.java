/*
 * Spring Data repository for SignaturaSystemKey entities with Long ids; lookups are derived from
 * method names.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import ru.ixravik.uc.uccontainer.model.db.SignaturaSystemKey;

public interface SignaturaSystemKeyRepo extends CrudRepository<SignaturaSystemKey, Long> {
    /**
     * Returns one entity: null when no key has this name, and an exception if several do.
     */
    SignaturaSystemKey findByName(String name);
    List<SignaturaSystemKey> findByPluginId(String pluginId);
    List<SignaturaSystemKey> findByRegNumOrg(String regNumOrg);
    List<SignaturaSystemKey> findByPluginIdAndRegNumOrg(String pluginId, String regNumOrg);
}
