/*
 * Spring Data repository for MailSettings rows, adding a read and a bulk delete that both select
 * rows by the DeltaProfiles entity they point to.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.profiledb.MailSettings;

@Repository
public interface MailSettingsRepository extends CrudRepository<MailSettings, Long> {
    
    /**
     * Returns every settings row of the profile as a list, empty when none match; there is no
     * ORDER BY, so the database decides the order.
     */
    @Query("SELECT ms FROM MailSettings ms WHERE  ms.deltaProfile = :profile")
    List<MailSettings> getMailSettings(@Param("profile") DeltaProfiles profile);

    @Modifying
    @Transactional
    @Query("DELETE FROM MailSettings ms WHERE ms.deltaProfile = :profile")
    void deleteMailSettings(@Param("profile") DeltaProfiles profile);
}
