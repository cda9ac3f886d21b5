/*
 * Spring Data repository for ReportTypeDto rows, found within one NfoTypeDto.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.NfoTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.ReportTypeDto;

@Repository
public interface ReportTypeRepository extends JpaRepository<ReportTypeDto, Long> {
    /**
     * Both the nfoTypeDto association and the name must match; the list is empty when none do.
     */
    List<ReportTypeDto> findAllByNfoTypeDtoAndName(NfoTypeDto nfoTypeDto, String name);
}
