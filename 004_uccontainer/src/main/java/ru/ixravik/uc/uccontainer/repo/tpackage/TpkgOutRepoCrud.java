/*
 * Spring Data repository for TpkgOut entities keyed by Integer, mixing one derived finder with
 * JPQL queries that link packages to access rows, incoming package files, outgoing package files
 * and reports. Each query is independent and shares no state. Spring Data builds the
 * implementation at startup from the method signatures and the query annotations. Multi-row joins
 * use distinct so that a package matched by several rows is returned once. The exception is the
 * access query, which has no distinct.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.time.LocalDateTime;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;

public interface TpkgOutRepoCrud extends CrudRepository<TpkgOut, Integer> {
    Optional<TpkgOut> findByGuidTpkg(String guidTpkg);
    /**
     * Counts packages of one task whose file name starts with prefix. The prefix is passed raw
     * into like, so any % or _ inside it also act as wildcards.
     */
    @Query("SELECT count (to) FROM TpkgOut to WHERE to.taskId = :taskId and to.fileName like concat(:prefix, '%')")
// аналог countByTaskIdAndFileNameStartsWith
    Long countByTaskIdAndFileNamePrefix(@Param("taskId") Integer taskId, @Param("prefix") String prefix);
    /**
     * The inner join keeps only packages that have at least one access row belonging to a user
     * other than userId. Without distinct, a package with several such rows appears once per row.
     */
    @Query("SELECT tou FROM TpkgOut tou join TpkgOutAccess toa on tou=toa.tpkgOut and toa.user.id<>:userId WHERE tou.taskId = :taskId and tou.fileName like concat(:prefix, '%') ")
    List<TpkgOut> findByTaskIdAndFileNamePrefixNoUserAccess(@Param("taskId") Integer taskId, @Param("prefix") String prefix, @Param("userId") Long userId);
    /**
     * Finds the outgoing package whose guidTpkg matches a file of the given incoming package.
     * Returns null when nothing matches.
     */
    @Query("select distinct tou from TpkgOut tou join TpkgInFile tif on tif.guidTpkg = tou.guidTpkg and tif.tpkgId=:tpkgInId")
    TpkgOut findByTpkgInId(@Param("tpkgInId") Integer tpkgInId);
    @Query("select distinct tou from TpkgOut tou join TpkgOutFile tof on tof.tpkgId = tou.id and tof.reportId = :reportId")
    Optional<TpkgOut> findByReportId(Long reportId);
    /**
     * Comparison is strict: with dateReportAfter 2020-01-01, a report dated exactly that day is
     * excluded. formCodes goes through in (:formCodes), so it expands to one value per element.
     */
    @Query("select distinct tou from TpkgOut tou join Report r on r.tpkgOutId=tou.id  and r.pluginId=:pluginId and r.formCode in (:formCodes) and r.dateReport>:dateReportAfter ")
    List<TpkgOut> findAllByFormCodeInAndDateReportAfter(String pluginId,
                                                        Collection<String> formCodes,
                                                        LocalDate dateReportAfter);
    /**
     * Same as the query above, with an extra filter that the report bic is in bics.
     */
    @Query("select distinct tou from TpkgOut tou join Report r on r.tpkgOutId=tou.id  and r.pluginId=:pluginId and r.formCode in (:formCodes) and r.dateReport>:dateReportAfter and r.bic in (:bics) ")
    List<TpkgOut> findAllByFormCodeInAndBicInAndDateReportAfter(String pluginId,
                                                                Collection<String> formCodes,
                                                                Collection<String> bics,
                                                                LocalDate dateReportAfter);

    /**
     * Both bounds are exclusive, and rows with a null date_send never match either comparison.
     */
    @Query("select tou from TpkgOut tou where tou.stateId in :stateIds and tou.typeId in :typeIds " +
            "and tou.dateSend < :sentBefore and tou.dateSend > :sentAfter")
    List<TpkgOut> findAllByStateIdInTypeIdInAndDateSendBeforeAndDateSendAfter(List<Integer> stateIds, List<Integer> typeIds,
                                                                             LocalDateTime sentBefore, LocalDateTime sentAfter);
}
