/*
 * Spring Data repository for a Report's RepOutType rows. It fetches one row by id only if it
 * belongs to the given report, or all rows of a report.
 */
package ru.ixravik.uc.uccontainer.repo.report;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.report.RepOutType;
import ru.ixravik.uc.uccontainer.model.db.report.Report;

@Repository
public interface RepOutTypeRepository extends CrudRepository<RepOutType, Long> {
	RepOutType findByIdAndReport(Long id, Report report);
	List<RepOutType> findRepOutTypesByReport(Report report);
}
