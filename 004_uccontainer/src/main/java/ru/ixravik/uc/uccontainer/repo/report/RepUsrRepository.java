/*
 * Spring Data repository for RepUsr rows. It fetches the row linked to a Report as an Optional,
 * and checks a report id together with a uid reached through the users property.
 */
package ru.ixravik.uc.uccontainer.repo.report;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.report.RepUsr;
import ru.ixravik.uc.uccontainer.model.db.report.Report;

@Repository
public interface RepUsrRepository extends CrudRepository<RepUsr, Long> {

	Optional<RepUsr> findByReport(Report report);

	boolean existsByReportIdAndUsersUid(Long reportId, String uid);
}
