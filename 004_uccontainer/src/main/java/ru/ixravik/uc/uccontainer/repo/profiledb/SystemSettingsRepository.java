/*
 * Plain CRUD access to SystemSettings rows by Long id, with no custom queries.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.profiledb.SystemSettings;

@Repository
public interface SystemSettingsRepository extends CrudRepository<SystemSettings, Long> {
}
