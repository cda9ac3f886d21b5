/*
 * Spring Data CRUD repository for TpkgOutSignMchd entities keyed by Long, with only the inherited
 * operations.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSignMchd;

@Repository
public interface TpkgOutSignMchdRepo extends CrudRepository<TpkgOutSignMchd, Long> {
}
