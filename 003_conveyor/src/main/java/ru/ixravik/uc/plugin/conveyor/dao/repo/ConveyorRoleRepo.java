/*
 * Spring Data repository for ConveyorRole rows with Long ids, queried by linked ConveyorFunc, role
 * id or name.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.ConveyorFunc;
import ru.ixravik.uc.plugin.conveyor.dao.ConveyorRole;

@Repository
public interface ConveyorRoleRepo extends JpaRepository<ConveyorRole, Long> {
    /**
     * JPQL matches the func association and the int conveyorRoleId, and returns an empty list when
     * nothing matches.
     */
    @Transactional
    @Query("SELECT rf FROM ConveyorRole rf WHERE rf.func = :func AND conveyorRoleId = :conveyorRoleId")
    List<ConveyorRole> findByFuncAndRoleId(@Param("func") ConveyorFunc func, @Param("conveyorRoleId") int conveyorRoleId);

    /**
     * The derived queries below return an empty list, never null, when no row matches.
     */
    List<ConveyorRole> findByFunc(ConveyorFunc func);
    List<ConveyorRole> findAllByName(String name);
}
