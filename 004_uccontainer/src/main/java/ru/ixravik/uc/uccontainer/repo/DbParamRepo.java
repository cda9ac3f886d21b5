/*
 * Spring Data CRUD repository for DbParam entities keyed by Long, declaring no queries of its own.
 */
package ru.ixravik.uc.uccontainer.repo;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.DbParam;

@Repository
@SuppressWarnings("unused")
public interface DbParamRepo extends CrudRepository<DbParam, Long> {
}
