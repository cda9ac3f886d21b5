/*
 * Repository for logger action definitions, keyed by a String id, looked up and deleted by plugin
 * and by parent action.
 */
package ru.ixravik.uc.uccontainer.repo.logger;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.logger.LoggerActionExt;

@Repository
public interface LoggerActionExtRepository extends CrudRepository<LoggerActionExt, String> {
    List<LoggerActionExt> findByPluginId(String pluginId);

    List<LoggerActionExt> findByPluginIdAndParentActionId(String pluginId, String parentActionId);

    List <LoggerActionExt> findByParentActionId(String parentActionId);
    void deleteByPluginId(String pluginId);
    /**
     * Removes only the plugin's child actions, those with a parent, and keeps its top-level
     * actions.
     */
    void deleteByPluginIdAndParentActionIdNotNull(String pluginId);

}
