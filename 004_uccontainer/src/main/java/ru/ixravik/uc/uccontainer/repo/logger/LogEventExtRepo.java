/*
 * Insert-only contract for log event records that returns the generated id.
 */
package ru.ixravik.uc.uccontainer.repo.logger;

import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.logger.LogEventExt;

@Repository
public interface LogEventExtRepo {
    Long insert(LogEventExt logEventExt);
}
