/*
 * Spring Data repository for ConveyorFunc rows with Long ids, also queried by name.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.ConveyorFunc;

@Repository
public interface ConveyorFuncRepo extends JpaRepository<ConveyorFunc, Long> {
    /**
     * Returns null when no row has the name, and throws when several do.
     */
    ConveyorFunc findByName(String name);
    boolean existsByName(String name);
}
