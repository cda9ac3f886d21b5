/*
 * Spring Data repository for log events, with lookups by the id of the parent log action.
 */
package ru.ixravik.uc.uccontainer.repo.logger;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.logger.LogEventExt;

@Repository
public interface LogEventExtRepository extends CrudRepository<LogEventExt,Long> {

    List<LogEventExt> findByLogActionExtId(long logActionExtId);

    /**
     * Same filter as above, but sorted by id ascending, so events come back in insertion order.
     */
    List<LogEventExt> findByLogActionExtIdOrderByIdAsc(long logActionExtId);
}
