/*
 * CRUD access to log archive settings, with one lookup that returns a single settings row.
 */
package ru.ixravik.uc.uccontainer.repo.logger;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.logger.LogArchSettings;

@Repository
public interface LogArchSettingsRepository extends CrudRepository<LogArchSettings, Integer> {

    /**
     * No ordering is given, so the row returned depends on the database. The result is null when
     * the table is empty.
     */
    public LogArchSettings getFirstByIdIsNotNull();
}
