/*
 * Spring Data repository for TpkgOutType rows keyed by Integer, with only the inherited
 * CrudRepository operations.
 */
package ru.ixravik.uc.uccontainer.repo.report;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.report.TpkgOutType;

@Repository
public interface TpkgOutTypeRepository extends CrudRepository<TpkgOutType, Integer> {


}
