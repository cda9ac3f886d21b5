/*
 * Spring Data repository over RoleFunc links between a numeric shell role id and ShellFunc
 * entries: it lists a role's links, finds one link for a given function, and prunes links that are
 * no longer wanted.
 */
package ru.ixravik.uc.uccontainer.repo.security;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import ru.ixravik.uc.uccontainer.model.db.security.RoleFunc;
import ru.ixravik.uc.uccontainer.model.db.security.ShellFunc;

public interface RoleFuncRepository extends CrudRepository<RoleFunc, Long> {
    @Transactional
    @Query("SELECT rf FROM RoleFunc rf WHERE shellRoleId = :shellRoleId")
    List<RoleFunc> getRoleFunctionList(@Param(value = "shellRoleId") int shellRoleId);

    @Transactional
    @Query("SELECT rf FROM RoleFunc rf WHERE rf.func = :func AND shellRoleId = :shellRoleId")
    Optional<RoleFunc> findByFunc(@Param("func") ShellFunc func, @Param("shellRoleId") int shellRoleId);

    /**
     * Keeps only the links whose function name is in actualFuncList; e.g. the list [x, y] removes
     * the role's link to z. This is a bulk delete, so loaded entities are not updated.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM RoleFunc rf WHERE rf.shellRoleId = :shellRoleId and rf.func NOT IN (SELECT sf FROM ShellFunc sf WHERE sf.name IN ( :actualFuncList))")
    void deleteRedundantFunc(@Param("shellRoleId") int shellRoleId, @Param("actualFuncList") List<String> actualFuncList);
}
