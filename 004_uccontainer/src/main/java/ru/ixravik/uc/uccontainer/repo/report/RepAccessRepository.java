/*
 * Spring Data JPA repository for RepAccess rows, each linking a Report to a DeltaUsers user.
 * Derived methods check or fetch these links by report and user. JPQL queries collect the users or
 * uids with access to a report, to a package's reports, or to the other reports in the same
 * package, and list the report ids a uid can see. The single delete method removes one uid's links
 * to a batch of reports.
 */
package ru.ixravik.uc.uccontainer.repo.report;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.report.RepAccess;
import ru.ixravik.uc.uccontainer.model.db.report.Report;

@Repository
public interface RepAccessRepository extends CrudRepository<RepAccess, Long> {
	List<RepAccess> findByReport(Report report);

	boolean existsByReportIdAndUserId(Long reportId, Long userId);

	RepAccess findByReportIdAndUserId(Long reportId, Long userId);

	/**
	 * Walks from the package to its files, their reports and the access rows. A user who can see
	 * several reports in the package is returned once.
	 */
	@Query(" SELECT DISTINCT u FROM TpkgOut tout \n" +
			" JOIN TpkgOutFile tof ON tof.tpkgId =tout.id \n" +
			" JOIN Report r ON r.id = tof.reportId \n" +
			" JOIN RepAccess ra ON ra.report = r \n" +
			" join DeltaUsers u on u.id = ra.user.id \n" +
			" where tout.id = :tpkgOutId")
	List<DeltaUsers> findUsersIdByTpkgOut(Integer tpkgOutId);

	@Query(value = "select u.uid from Report r join RepAccess ra on ra.report = r join DeltaUsers u on u = ra.user where r.id= :reportId")
	List<String> findUidsByReportId(Long reportId);

	/**
	 * Same as findUidsByReportId, but the query lowercases each uid; there is no distinct, so a
	 * uid with several access rows repeats.
	 */
	@Query(value = "select lower(u.uid) from Report r join RepAccess ra on ra.report = r join DeltaUsers u on u = ra.user where r.id= :reportId")
	List<String> findLowerUidsByReportId(Long reportId);

	/**
	 * Lists uids with access to reports in package tpkgOutId other than reportId; with no
	 * distinct, a user who can see two such reports appears twice.
	 */
	@Query(value = "select u.uid from Report r join RepAccess ra on ra.report = r join DeltaUsers u on u = ra.user join TpkgOutFile tof on tof.reportId = r.id and tof.tpkgId = :tpkgOutId where r.id <> :reportId")
	List<String> findUidsOfAnotherTpkgOutReports(Integer tpkgOutId, Long reportId);

	/**
	 * No package is passed: it is found from reportId's own files, then every other file in that
	 * package supplies reports whose users are listed once each.
	 */
	@Query("select distinct u.uid from TpkgOutFile tof join TpkgOutFile tof2 on tof2.tpkgId=tof.tpkgId and tof2.id<>tof.id join RepAccess ra on ra.report.id = tof2.reportId join DeltaUsers u on u = ra.user where tof.reportId = :reportId")
	List<String> findUidsOfAnotherTpkgOutReports(Long reportId);

	@Query("select ra.report.id from RepAccess ra where ra.user.uid=:uid ")
	List<Long> getIdsByUid(String uid);

	@Query("select ra.report.id from RepAccess ra where ra.user.uid=:uid and ra.report.dateReport>:dateReportAfter and ra.report.pluginId=:pluginId")
	List<Long> getIdsByPluginIdUidAndDateReport(String uid, String pluginId, LocalDate dateReportAfter);

	/**
	 * Spring loads the matching rows and removes them one at a time, which needs the transaction
	 * declared here.
	 */
	@Transactional
	void deleteByReport_IdInAndUser_Uid(List<Long> reportIds, String uid);
}
