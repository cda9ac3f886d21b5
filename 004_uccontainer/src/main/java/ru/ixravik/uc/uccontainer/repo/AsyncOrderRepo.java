/*
 * Spring Data CRUD repository for AsyncOrder entities keyed by Long ids, with no queries of its
 * own.
 */
package ru.ixravik.uc.uccontainer.repo;

import org.springframework.data.repository.CrudRepository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.AsyncOrder;

public interface AsyncOrderRepo extends CrudRepository<AsyncOrder, Long> {
}
