/*
 * Reads notifications together with data from their linked log actions. Each list query joins a
 * notification to its log action and then to the logger action definition, returning pairs of the
 * notification and the parent action id. The other queries find the oldest notification not yet
 * displayed, count the notifications not yet displayed, and read the latest start time of a given
 * action.
 */
package ru.ixravik.uc.uccontainer.repo.notification;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.notification.Notification;

@Repository
public interface NotificationRepository extends CrudRepository<Notification, Long> {

    /**
     * Picks the notification with the smallest id whose dateDisplay is null. When there is no such
     * notification, MIN yields null and the list is empty.
     */
    @Query(value = "SELECT nt FROM Notification nt WHERE nt.id = (SELECT MIN(t.id) as firsId FROM Notification t WHERE t.dateDisplay IS NULL)")
    List<Notification> getFirstNotification();

    @Query(value = "SELECT count(t.id) as firsId FROM Notification t WHERE t.dateDisplay IS NULL")
    Optional<Integer> getUnsentCount();

    /**
     * Each row is an array holding the Notification and the parentActionId. Outer joins keep
     * notifications with no log action, and their parentActionId is null. A notification appears
     * once for each LoggerActionExt row whose actionId matches.
     */
    @Query(value = "SELECT nt, lgg.parentActionId FROM Notification nt "
        + " LEFT OUTER JOIN LogActionExt l ON nt.logActionExt = l "
        + " LEFT OUTER JOIN LoggerActionExt lgg ON l.actionId = lgg.actionId "
        + " ORDER BY nt.id DESC")
    List<Object[]> getUnreadNotificationList();

    @Query(value = "SELECT nt, lgg.parentActionId FROM Notification nt "
        + " LEFT OUTER JOIN LogActionExt l ON nt.logActionExt = l "
        + " LEFT OUTER JOIN LoggerActionExt lgg ON l.actionId = lgg.actionId "
        + " ORDER BY nt.id DESC")
    List<Object[]> getNotificationList();

    /**
     * Finds the latest tsbeg for the given action, and the max id chooses a single row among rows
     * with that tsbeg. The result is that latest tsbeg, or an empty Optional when the action has
     * no rows.
     */
    @Query("SELECT l.tsbeg FROM LogActionExt l WHERE l.id = (SELECT max(logID.id) FROM LogActionExt logID WHERE logID.tsbeg = " +
        "(SELECT max(lastTSBEG.tsbeg) FROM LogActionExt lastTSBEG WHERE lastTSBEG.actionId = :action_id) " +
        " )")
    Optional<LocalDateTime> getLastStartedDateTime(@Param("action_id") String actionId);
}
