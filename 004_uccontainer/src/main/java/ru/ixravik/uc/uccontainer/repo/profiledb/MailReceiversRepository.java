/*
 * Spring Data repository for MailReceivers rows keyed by Long ids, adding one JPQL lookup of the
 * receivers that belong to a given mail settings record.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.profiledb.MailReceivers;

@Repository
public interface MailReceiversRepository extends CrudRepository<MailReceivers, Long> {
    
    /**
     * The Long parameter is compared straight with the mailSettings attribute, and results come
     * back sorted by id in ascending order.
     */
    @Transactional
    @Query("SELECT mr FROM MailReceivers mr WHERE mr.mailSettings = :settingsId ORDER BY mr.id")
    List<MailReceivers> getMailReceiversBySettings(@Param("settingsId") Long settingsId);

}
