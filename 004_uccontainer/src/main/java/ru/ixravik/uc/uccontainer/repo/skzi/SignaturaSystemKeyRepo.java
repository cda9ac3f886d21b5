/*
 * Spring Data repository for SignaturaSystemKey rows keyed by Long id, with derived lookups by
 * name, pluginId, regNumOrg, or pluginId and regNumOrg together.
 */
package ru.ixravik.uc.uccontainer.repo.skzi;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;

public interface SignaturaSystemKeyRepo extends CrudRepository<SignaturaSystemKey, Long> {

    /**
     * Returns null when no row matches; more than one match makes Spring Data throw instead of
     * picking one.
     */
    SignaturaSystemKey findByName(String name);

    List<SignaturaSystemKey> findByPluginId(String pluginId);

    List<SignaturaSystemKey> findByRegNumOrg(String regNumOrg);

    List<SignaturaSystemKey> findByPluginIdAndRegNumOrg(String pluginId, String regNumOrg);
}
