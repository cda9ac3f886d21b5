/*
 * Spring Data repository for PluginRole rows in which every lookup and delete reaches a role
 * through the owning Plugin's string pluginId rather than its database key. Reads return all roles
 * of a plugin, the requested role names that already exist, or a single role. The two deletes each
 * run as one bulk JPQL statement in a transaction. One extra query reads the ShellFunc entries
 * linked to a numeric shell role through RoleFunc.
 */
package ru.ixravik.uc.uccontainer.repo.security;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.security.PluginRole;
import ru.ixravik.uc.uccontainer.model.db.security.ShellFunc;

@Repository
public interface PluginRoleRepository extends CrudRepository<PluginRole, Long> {

    @Query(value = "SELECT pr FROM PluginRole pr INNER JOIN Plugin p ON pr.plugin = p WHERE p.pluginId = :pluginId")
    List<PluginRole> getPluginRoles(@Param(value = "pluginId") String pluginId);

    /**
     * Returns only the names from roles that are already stored for the plugin, so a caller can
     * tell which names are new; e.g. roles {a, b} with only a stored yields [a].
     */
    @Query(value = "SELECT pr.role FROM PluginRole pr INNER JOIN Plugin p ON pr.plugin = p WHERE p.pluginId = :pluginId AND pr.role in :roles")
    List<String> getExists(@Param(value = "pluginId") String pluginId, @Param(value = "roles") String[] roles);

    @Query(value = "SELECT pr FROM PluginRole pr INNER JOIN Plugin p ON pr.plugin = p WHERE p.pluginId = :pluginId AND pr.role = :role")
    Optional<PluginRole> getPluginRole(@Param(value = "pluginId") String pluginId, @Param(value = "role") String role);

    @Query(value = "SELECT rf.func FROM RoleFunc rf INNER JOIN ShellFunc sf ON rf.func = sf WHERE rf.shellRoleId = :shellRoleId")
    List<ShellFunc> getFunctionList(@Param(value = "shellRoleId") int shellRoleId);

    @Modifying
    @Transactional
    @Query("DELETE FROM PluginRole pr WHERE pr.plugin IN (SELECT p FROM Plugin p WHERE p.pluginId = :pluginId) " +
            "AND pr.role = :role")
    void deletePluginRole(@Param(value = "pluginId") String pluginId, @Param(value = "role") String role);

    @Modifying
    @Transactional
    @Query("DELETE FROM PluginRole pr WHERE pr.plugin IN (SELECT p FROM Plugin p WHERE p.pluginId = :pluginId) ")
    void deletePluginRoles(@Param(value = "pluginId") String pluginId);
}
