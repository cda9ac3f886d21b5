/*
 * Spring Data repository for report agreement rows with Integer ids, adding a derived delete by
 * report and a JPQL lookup by report id.
 */
package ru.ixravik.uc.uccontainer.repo.report;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.report.RepAgreement;
import ru.ixravik.uc.uccontainer.model.db.report.Report;

@Repository
public interface RepAgreementRepository extends CrudRepository<RepAgreement, Integer> {
    /**
     * Opens a transaction when the caller has none, so the derived delete can run on its own.
     */
    @Transactional
    public void deleteByReport(Report report);


    /**
     * Filters on the linked report's id, so callers need only the Long id, not a loaded Report.
     */
    @Query("select ra from RepAgreement ra where ra.report.id = :reportId ")
    List<RepAgreement> findByReportId(Long reportId);

}
