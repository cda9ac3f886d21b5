/*
 * Reads and switches the links between users and profiles, where a user is identified by uid and
 * sid compared ignoring case.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.profiledb.ProfileHolder;

@Repository
public interface ProfileHolderRepository extends CrudRepository<ProfileHolder, Long> {
    /**
     * Empty when none of the user's holders is active. Spring Data throws
     * IncorrectResultSizeDataAccessException if more than one is.
     */
    @Query("SELECT ph FROM ProfileHolder ph " +
            "JOIN DeltaUsers u ON ph.user = u " +
            "WHERE lower(u.uid) = lower(:uid) AND lower(u.sid) = lower(:sid) " +
            "AND ph.isActive = 1")
    Optional<ProfileHolder>  getActiveProfileHolder(@Param("uid") String uid,
                                                    @Param("sid") String sid);

    @Query("SELECT ph FROM ProfileHolder ph " +
            "JOIN DeltaUsers u ON ph.user = u " +
            "WHERE lower(u.uid) = lower(:uid) AND lower(u.sid) = lower(:sid)")
    List<ProfileHolder> getProfileHolderList(@Param("uid") String uid,
                                             @Param("sid") String sid);



    /**
     * The profile name must match exactly here, while uid and sid ignore case.
     */
    @Query("SELECT ph FROM ProfileHolder ph " +
            "JOIN DeltaProfiles dp ON ph.profile = dp " +
            "JOIN DeltaUsers u ON ph.user = u " +
            "WHERE lower(u.uid) = lower(:uid) AND lower(u.sid) = lower(:sid) AND dp.profile_name = :name")
    List<ProfileHolder> findByProfileName(@Param("name") String name,
                                          @Param("uid") String uid,
                                          @Param("sid") String sid);


    /**
     * Makes activeId the user's single active holder in one statement. For example, holders 3, 5
     * and 8 with activeId 5 end with 5 active and 3 and 8 inactive. If activeId is not one of the
     * user's holders, all of them become inactive. The subquery picks the user's holders by id,
     * which keeps the user lookup out of the UPDATE itself.
     */
    @Modifying
    @Transactional
    @Query("UPDATE ProfileHolder p SET p.isActive = CASE WHEN p.id = :activeId THEN 1 ELSE 0 END " +
                    "WHERE p.id in (SELECT ph.id FROM ProfileHolder ph WHERE lower(ph.user.uid) = lower(:uid) AND lower(ph.user.sid) = lower(:sid))")
    void setActiveProfile(@Param("activeId") Long activeId,
                          @Param("uid") String uid,
                          @Param("sid") String sid);
}
