/*
 * Spring Data repository for a Report's RepAttach attachments. It fetches one attachment by id
 * only if it belongs to the given report, or all of a report's attachments.
 */
package ru.ixravik.uc.uccontainer.repo.report;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.report.RepAttach;
import ru.ixravik.uc.uccontainer.model.db.report.Report;

@Repository
public interface RepAttachRepository extends CrudRepository<RepAttach, Long> {
	RepAttach findByIdAndReport(Long id, Report report);
	List<RepAttach> findRepAttachesByReport(Report report);
}
