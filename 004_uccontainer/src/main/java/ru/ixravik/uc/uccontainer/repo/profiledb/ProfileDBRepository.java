/*
 * Finds profiles by their owning user, by name or by organisation guid, and reads a profile's
 * settings rows. Every string parameter is compared ignoring case through lower().
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.ProfileInfo;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.profiledb.NotificationTopics;

@Repository
public interface ProfileDBRepository extends CrudRepository<DeltaProfiles, Long> {
    /**
     * Only profiles the user holds as active. The list is empty when none is active and can hold
     * more than one if several holders are active.
     */
    @Query("SELECT dp FROM DeltaProfiles dp " +
            "JOIN ProfileHolder ph ON ph.profile = dp " +
            "JOIN DeltaUsers u ON ph.user = u " +
            "WHERE lower(u.uid) = lower(:uid) AND lower(u.sid) = lower(:sid) " +
            "AND ph.isActive = 1")
    List<DeltaProfiles> getProfile(@Param("uid") String uid,
                                   @Param("sid") String sid);

    /**
     * Every profile the user holds, active or not, matched on uid alone without sid.
     */
    @Transactional
    @Query("SELECT dp FROM DeltaProfiles dp " +
            "JOIN ProfileHolder ph ON ph.profile = dp " +
            "JOIN DeltaUsers u ON ph.user = u " +
            "WHERE lower(u.uid) = lower(:uid)")
    List<DeltaProfiles> getProfile(@Param("uid") String uid);

    @Transactional
    @Query("SELECT dp FROM DeltaProfiles dp WHERE lower(dp.profile_name) = lower(:name)")
    List<DeltaProfiles> findByName(@Param("name") String name);

    /**
     * Unlike the first getProfile, this is not limited to the active holder.
     */
    @Query("SELECT dp FROM DeltaProfiles dp " +
            "JOIN ProfileHolder ph ON ph.profile = dp " +
            "JOIN DeltaUsers u ON ph.user = u " +
            "WHERE lower(u.uid) = lower(:uid) AND lower(u.sid) = lower(:sid) AND lower(dp.profile_name) = lower(:name)")
    List<DeltaProfiles> findByUidAndSidAndName(@Param("uid") String uid,
                                               @Param("sid") String sid,
                                               @Param("name") String name);

    /**
     * The five left joins give a cross product: one row per combination of settings rows, with
     * nulls for tables that have none. For example, one UserSettings and three NotificationTopics
     * rows give three rows repeating the same us. A profile with no settings at all gives one row
     * of nulls.
     */
    @Query("SELECT us, cs, ctgs, uis, nt FROM DeltaProfiles dp " +
            "LEFT JOIN UserSettings us ON us.deltaProfile = dp " +
            "LEFT JOIN CabinetSettings cs ON cs.deltaProfile = dp " +
            "LEFT JOIN CatalogSettings ctgs ON ctgs.deltaProfile = dp " +
            "LEFT JOIN UISettings uis ON uis.deltaProfile = dp " +
            "LEFT JOIN NotificationTopics nt ON nt.deltaProfile = dp " +
            "WHERE dp = :profile")
    List<Object[]> getProfileData(@Param("profile") DeltaProfiles profile);

    @Query("SELECT p FROM ProfileInfo p")
    List<ProfileInfo> getFSProfileList();

    @Query("SELECT nt FROM NotificationTopics nt")
    List<NotificationTopics> getNotifications();

    /**
     * Pairs each non-blank UserSettings name with every user holding that profile, active or not,
     * leaving out one fixed system account matched by sid.
     */
    @Query("SELECT us, u FROM DeltaProfiles dp " +
            " JOIN UserSettings us ON us.deltaProfile = dp and us.user_name is not null and us.user_name<>'' " +
            " JOIN ProfileHolder ph ON ph.profile = dp " +
            " JOIN DeltaUsers u ON u = ph.user " +
            " WHERE lower(u.sid) <> lower('system@delta.ixravik.ru')")
    List<Object[]> getProfileUserSettingsData();

    @Query("SELECT dp FROM DeltaProfiles dp " +
            "WHERE lower(dp.orgGuid) = lower(:orgGuid)")
    List<DeltaProfiles> findByOrgGuid(@Param("orgGuid") String orgGuid);
}
