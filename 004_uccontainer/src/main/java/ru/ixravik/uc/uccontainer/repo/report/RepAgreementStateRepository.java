/*
 * Spring Data CRUD repository for agreement state rows with Integer ids; it declares no queries of
 * its own.
 */
package ru.ixravik.uc.uccontainer.repo.report;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.report.RepAgreementState;

@Repository
public interface RepAgreementStateRepository extends CrudRepository<RepAgreementState, Integer> {

}
