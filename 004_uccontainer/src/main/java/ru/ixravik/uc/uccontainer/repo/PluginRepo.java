/*
 * Contract for Plugin records: list them, or look one up by numeric id, by pluginId or by name. It
 * also covers insert, and update and delete by id.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.Plugin;

public interface PluginRepo {
    List<Plugin> findAll();
    Plugin findById(Long id);
    Long insert(Plugin plugin);
    int update(Plugin plugin);
    int deleteById(Long id);

    Plugin findByPluginId(String pluginId);
    Plugin findByPluginName(String pluginName);
}
