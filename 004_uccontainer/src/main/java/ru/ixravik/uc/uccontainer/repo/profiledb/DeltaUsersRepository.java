/*
 * Queries over DeltaUsers that mostly leave out one fixed technical account, matched by a
 * case-insensitive sid comparison. Some queries also join profile holders and user settings, or
 * access tables for outgoing packages and reports.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;

@Repository
public interface DeltaUsersRepository extends CrudRepository<DeltaUsers, Long> {

    /**
     * Both uid and sid are compared case-insensitively through lower(). The Optional result throws
     * if several users differ only in letter case.
     */
    @Transactional
    @Query("SELECT u FROM DeltaUsers u WHERE lower(u.uid) = lower(:uid) " +
            "AND lower(u.sid) = lower(:sid)")
    Optional<DeltaUsers> getDeltaUser(
            @Param("uid") String uid,
            @Param("sid") String sid
    );

    /**
     * Unlike getDeltaUser, the sid comparison here is case-sensitive.
     */
    @Transactional
    @Query("SELECT u FROM DeltaUsers u WHERE u.sid = :sid"
    )
    List<DeltaUsers> getDeltaUsersBySid(
            @Param("sid") String sid
    );

    @Query("SELECT u FROM DeltaUsers u WHERE lower(u.sid) <> lower('system@delta.ixravik.ru') ORDER BY u.uid"
    )
    Iterable<DeltaUsers> findAllOrderByUidAscExcludeTechUser();

    @Query("SELECT u FROM DeltaUsers u WHERE lower(u.sid) <> lower('system@delta.ixravik.ru') AND u.active = 1 ORDER BY u.uid"
    )
    Iterable<DeltaUsers> findAllActiveOrderByUidAscExcludeTechUser();

    /**
     * A "Net" user is one whose sid differs from its uid, and a "NoNet" user is one whose sid
     * equals its uid. Both lists are limited to active = 1.
     */
    @Query("SELECT u FROM DeltaUsers u WHERE lower(u.sid) <> lower('system@delta.ixravik.ru') and u.sid<>u.uid AND u.active = 1 ORDER BY u.uid"
    )
    Iterable<DeltaUsers> findAllActiveNetOrderByUidAscExcludeTechUser();

    @Query("SELECT u FROM DeltaUsers u WHERE lower(u.sid) <> lower('system@delta.ixravik.ru') and u.sid=u.uid AND u.active = 1 ORDER BY u.uid"
    )
    Iterable<DeltaUsers> findAllActiveNoNetOrderByUidAscExcludeTechUser();

    @Query("SELECT u FROM DeltaUsers u WHERE lower(u.sid) <> lower('system@delta.ixravik.ru') AND u.active = 0 ORDER BY u.uid"
    )
    Iterable<DeltaUsers> findAllNotActiveOrderByUidAscExcludeTechUser();

    /**
     * Each element is Object[]{DeltaUsers, UserSettings}. The inner joins drop users with no
     * ProfileHolder or settings, and a user with several profiles appears once per profile.
     */
    @Query("SELECT u, us FROM DeltaUsers u JOIN ProfileHolder ph ON ph.user.id = u.id JOIN UserSettings us ON us.deltaProfile.id = ph.profile.id WHERE lower(u.sid) <> lower('system@delta.ixravik.ru') ORDER BY u.uid")
    List<Object[]> findAllWithFullNameExcludeTechUser();

    /**
     * The element order is the reverse of the query above, Object[]{UserSettings, DeltaUsers}.
     * Only active users whose settings have a non-empty user_name are included, sorted by user id
     * and then user_name.
     */
    @Query(
        "SELECT us, u " +
                "FROM DeltaProfiles dp " +
                " JOIN UserSettings us ON us.deltaProfile = dp and us.user_name is not null and length(us.user_name)>0 " +
                " JOIN ProfileHolder ph ON ph.profile = dp " +
                " JOIN DeltaUsers u ON u = ph.user " +
                " WHERE lower(u.sid) <> lower('system@delta.ixravik.ru')" +
                " AND u.active = 1 " +
                " order by u.id, us.user_name"

    )
    List<Object[]> getProfileUserSettingsData();
    /**
     * Matches every uid in the collection. The overload below takes one uid and still returns a
     * list.
     */
    @Query("SELECT u from DeltaUsers u where u.uid in (:users)")
    List<DeltaUsers> findAllByUserid(Iterable<String> users);

    @Query("SELECT u from DeltaUsers u where u.uid = :uid")
    List<DeltaUsers> findAllByUserid(String uid);

    /**
     * Returns users that have a TpkgOutAccess row for the given package. Users with no access row
     * are not returned.
     */
    @Query("select u from DeltaUsers u " +
            " join TpkgOutAccess toa on toa.user = u " +
            " where toa.tpkgOut = :tpkgOut")
    List<DeltaUsers> findByTpkgOutAccess(TpkgOut tpkgOut);

    @Query("select u from DeltaUsers u " +
            " join RepAccess ra on ra.user = u " +
            " where ra.report = :report")
    List<DeltaUsers> findByReportAccess(Report report);

    /**
     * Spring Data derives no query for a default method. Calls to this name therefore use the
     * explicit query of findAllOrderByUidAscExcludeTechUser.
     */
    default Iterable<DeltaUsers> findAllByOrderByUidAscExcludeTechUser() {
        return findAllOrderByUidAscExcludeTechUser();
    }
}
