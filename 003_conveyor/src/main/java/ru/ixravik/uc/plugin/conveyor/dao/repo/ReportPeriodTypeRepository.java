/*
 * Spring Data repository for ReportPeriodTypeDto rows, listed by their parent report type.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.ReportPeriodTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.ReportTypeDto;

@Repository
public interface ReportPeriodTypeRepository extends JpaRepository<ReportPeriodTypeDto, Long> {
    /**
     * Matches on the reportTypeDto association, so the argument's id decides the result; the list
     * is empty when none match.
     */
    List<ReportPeriodTypeDto> findAllByReportTypeDto(ReportTypeDto reportTypeDto);
}
