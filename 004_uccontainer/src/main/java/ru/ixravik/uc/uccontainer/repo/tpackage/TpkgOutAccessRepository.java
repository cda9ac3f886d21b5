/*
 * Spring Data JPA repository over TpkgOutAccess records, each linking an outgoing package
 * (TpkgOut) to a user. Most methods are derived from their names; the rest are JPQL queries.
 * Together they check a user's access to a package, list the users holding access, and remove one
 * user's access to a set of packages.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutAccess;

@Repository
public interface TpkgOutAccessRepository extends CrudRepository<TpkgOutAccess, Long>  {

    public boolean existsByTpkgOutIdAndUserId(Integer tpkgId, Long userId);

    public boolean existsByTpkgOutIdAndUserUid(Integer tpkgId, String uid);

    public Optional<TpkgOutAccess> findByTpkgOutIdAndUserId(Integer tpkgId, Long userId);

    public boolean existsByTpkgOutAndUser(TpkgOut tpkgOut, DeltaUsers user);

    /**
     * The LIKE with concat(:prefix, '%') matches file names that start with the prefix, so % or _
     * inside the prefix act as wildcards. The varargs user ids bind to the IN list.
     */
    @Query("SELECT toa FROM TpkgOutAccess toa  join TpkgOut tou on tou=toa.tpkgOut and toa.user.id in :userIds and tou.taskId = :taskId and tou.fileName like concat(:prefix, '%') ")
    public List<TpkgOutAccess> findByTaskIdAndFileNamePrefixAndUsersAccess(@Param("taskId") Integer taskId, @Param("prefix") String fileNamePrefix, @Param("userIds") Long... userIds);

    public List<TpkgOutAccess> findByTpkgOut(TpkgOut tpkgOut);

    @Query("select toa.user.uid from TpkgOutAccess toa join TpkgOut tou on tou = toa.tpkgOut where tou.id = :tpkgOutId")
    public List<String> findUidsByTpkgOutId(Integer tpkgOutId);

    /**
     * Implicit join with Report on the package id, with a strictly later report date; a package
     * with several matching reports appears once per report.
     */
    @Query("select toa.tpkgOut.id from TpkgOutAccess toa, Report r where toa.user.uid=:uid and toa.tpkgOut.id=r.tpkgOutId and r.dateReport>:dateReportAfter and r.pluginId=:pluginId")
    List<Integer> getTpkgOutIdsByPluginIdAndUidAndDateReport(String uid, String pluginId, LocalDate dateReportAfter);

    @Transactional
    void deleteByTpkgOut_IdInAndUser_Uid(List<Integer> tpkgOutIds, String uid);
}
