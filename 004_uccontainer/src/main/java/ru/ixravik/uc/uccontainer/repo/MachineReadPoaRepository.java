/*
 * Spring Data CRUD repository for MachineReadPoa rows keyed by Integer, marked for removal.
 */
package ru.ixravik.uc.uccontainer.repo;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.MachineReadPoa;

@Repository
@Deprecated(forRemoval = true)
public interface MachineReadPoaRepository extends CrudRepository<MachineReadPoa, Integer> {

}
