/*
 * Spring Data repository for UserStatusMetaDto rows keyed by a uid and guid pair. Each row holds
 * Long ids for nfoType, reportType and reportPeriodType, plus a version string. Finds return
 * lists, except one single-row lookup, and matching exists checks return booleans.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.UserStatusMetaDto;

@Repository
public interface UserStatusMetaRepository extends JpaRepository<UserStatusMetaDto, Long> {
    List<UserStatusMetaDto> findAllByUid(String uid);
    List<UserStatusMetaDto> findAllByUidAndGuid(String uid, String guid);
    /**
     * Narrows the uid and guid match to one version.
     */
    List<UserStatusMetaDto> findAllByUidAndGuidAndVersion(String uid, String guid, String version);

    List<UserStatusMetaDto> findAllByNfoType(Long nfoType);
    List<UserStatusMetaDto> findAllByReportType(Long reportType);
    List<UserStatusMetaDto> findAllByReportPeriodType(Long reportPeriodType);
    /**
     * Returns null when no row matches, and throws when several do.
     */
    UserStatusMetaDto findByUidAndNfoTypeAndGuid(String uid, Long nfoType, String guid);

    /**
     * Each exists check tests one level, nfoType, reportType or reportPeriodType, for a given uid
     * and guid.
     */
    boolean existsByUidAndNfoTypeAndGuid(String uid, Long nfoType, String guid);
    boolean existsByUidAndReportTypeAndGuid(String uid, Long reportType, String guid);
    boolean existsByUidAndReportPeriodTypeAndGuid(String uid, Long reportPeriodType, String guid);

    boolean existsByUidAndGuid(String uid, String guid);
    /**
     * Returns every row sorted by uid, then guid, both ascending.
     */
    List<UserStatusMetaDto> findAllByOrderByUidAscGuidAsc();
}
