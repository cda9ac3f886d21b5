/*
 * Spring Data JPA repository for Report entities keyed by Long, also extending the
 * CustomizedReport marker. It finds the newest report for a form code, bic, report date and plugin
 * among allowed statuses, with variants that add reportId and source-form filters. It also selects
 * the reports tied to a package through TpkgOutFile, split by the archived flag. Other methods
 * list reports or their ids by plugin, form codes, bics, an access uid or package send dates.
 */
package ru.ixravik.uc.uccontainer.repo.report;

import java.time.LocalDateTime;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.report.ReportSourceEnum;

@Repository
public interface ReportRepository extends CrudRepository<Report, Long>, CustomizedReport<Report> {

    /**
     * Unlike the findFirst methods below, this returns every match with the newest first, and also
     * requires sourceForm 0 and a null reportId.
     */
    @Query("select r from Report r where r.formCode=:formCode and r.bic=:bic and r.dateReport=:dateReport and r.pluginId=:pluginId \n" +
            "and r.statusReport in (:statuseReportIn) and r.sourceForm=0 and r.reportId is null order by r.dateCreate desc ")
    List<Report> findBy4Fields(String formCode, String bic, LocalDate dateReport, String pluginId, Iterable<Integer> statuseReportIn);

    /**
     * Spring reads the name as equality on each field plus status in the given set, sorted by
     * dateCreate descending, and keeps only the first row.
     */
    Optional<Report> findFirstByFormCodeAndBicAndDateReportAndPluginIdAndStatusReportInOrderByDateCreateDesc(
            String formCode, String bic, LocalDate dateReport, String pluginId, Iterable<Integer> statusReportIn
    );
    Optional<Report> findFirstByFormCodeAndBicAndDateReportAndPluginIdAndStatusReportInAndReportIdNullOrderByDateCreateDesc(
            String formCode, String bic, LocalDate dateReport, String pluginId, Iterable<Integer> statusReportIn
    );
    /**
     * Like the previous method, but sourceForm is passed as an enum instead of being fixed at 0 as
     * in findBy4Fields.
     */
    Optional<Report> findFirstByFormCodeAndBicAndDateReportAndPluginIdAndStatusReportInAndSourceFormAndReportIdNullOrderByDateCreateDesc(
            String formCode, String bic, LocalDate dateReport, String pluginId, Iterable<Integer> statusReportIn, ReportSourceEnum sourceForm
    );

    @Query(value = "SELECT DISTINCT p.pluginNameRus as pluginNameRus from Report r, Plugin p where r.pluginId=p.pluginId ")
    List<String> getDistinctPluginNameRus();

    /**
     * There is no distinct here, so a report listed in two files of the package appears twice. The
     * non-archived variant below uses distinct and treats a null flag as not archived.
     */
    @Query(value = "select r from Report r, TpkgOutFile tof " +
            "where tof.tpkgId = :tpkgOutId and tof.reportId=r.id and r.archived=1")
    List<Report> getArchivedReportsByTpkgOutId(Integer tpkgOutId);

    @Query(value = "select distinct r from Report r, TpkgOutFile tof " +
            "where tof.tpkgId = :tpkgOutId and tof.reportId=r.id and (r.archived=0 or r.archived is null)")
    List<Report> getNonArchivedReportsByTpkgOutId(Integer tpkgOutId);

    List<Report> findAllByReportId(Long reportId);

    /**
     * DateReportAfter is strict: a report dated exactly dateReportAfter is excluded.
     */
    List<Report> findAllByPluginIdAndFormCodeInAndBicInAndDateReportAfter(String pluginId, Collection<String> formCodes, Collection<String> bics, LocalDate dateReportAfter);

    List<Report> findAllByPluginIdAndFormCodeInAndDateReportAfter(String pluginId, Collection<String> formCodes, LocalDate dateReportAfter);

    @Query("select r.id from Report r where r.formCode in (:formCodes) and r.bic in (:bics) ")
    List<Long> getIdsByFormCodeInAndBicIn(Collection<String> formCodes, Collection<String> bics);

    @Query("select r.id from Report r, RepAccess ra where r=ra.report and ra.user.uid=:uid ")
    List<Long> getIdsByUid(String uid);

    /**
     * Both send-date bounds are strict, so packages sent exactly at sentBefore or sentAfter are
     * left out.
     */
    @Query("select distinct r from Report r, TpkgOut tout where r.tpkgOutId = tout.id and r.statusReport in :statuses " +
            "and tout.typeId in :typeIds and tout.dateSend < :sentBefore and tout.dateSend > :sentAfter")
    List<Report> findAllByStateIdInTpkgOutTypeIdInAndDateSendBeforeAndDateSendAfter(List<Integer> statuses, List<Integer> typeIds,
                                                                                  LocalDateTime sentBefore, LocalDateTime sentAfter);
}
