/*
 * CRUD access to log action states, keyed by Integer, with no custom queries.
 */
package ru.ixravik.uc.uccontainer.repo.logger;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.logger.LogActionState;

@Repository
public interface LogActionStateRepository extends CrudRepository<LogActionState,Integer> {
}
