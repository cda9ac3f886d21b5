/*
 * CRUD repository for system keys with Long ids; every lookup is a Spring Data query derived from
 * the method name, on name, pluginId and regNumOrg.
 */
package ru.ixravik.uc.uccontainer.repo.skzi;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;

public interface SignaturaSystemKeyRepository extends CrudRepository<SignaturaSystemKey, Long> {

    /**
     * Returns one entity, so no match gives null and several keys with the same name make Spring
     * Data throw.
     */
    public SignaturaSystemKey findByName(String name);
    public List<SignaturaSystemKey> findByPluginId(String pluginId);
    public List<SignaturaSystemKey> findByRegNumOrg(String regNumOrg);
    public List<SignaturaSystemKey> findByPluginIdAndRegNumOrg(String pluginId, String regNumOrg);

}
