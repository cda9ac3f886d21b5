/*
 * Spring Data repository for RepStatus rows keyed by Integer, with a check for whether any row has
 * a given code.
 */
package ru.ixravik.uc.uccontainer.repo.report;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.report.RepStatus;

@Repository
public interface RepStatusRepository extends CrudRepository<RepStatus, Integer> {
    boolean existsByCode(Integer code);
}
