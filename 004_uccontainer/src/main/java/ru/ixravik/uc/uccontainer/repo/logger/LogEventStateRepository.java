/*
 * CRUD access to log event states, keyed by Integer, with no custom queries.
 */
package ru.ixravik.uc.uccontainer.repo.logger;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.logger.LogEventState;

@Repository
public interface LogEventStateRepository extends CrudRepository<LogEventState,Integer> {
}
