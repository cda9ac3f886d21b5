/*
 * Keeps per-user notification state in UserNotification rows, each holding readFlag and stat for
 * one user and notification. The read queries combine those rows with all notifications. A
 * notification with no row for the user still counts as visible and unread, while a row with stat
 * 0 removes it from getUserNotification and from the unread count. The unread count excludes rows
 * with readFlag 1 and stat 1 and rows with stat 0. In that condition AND binds before OR, so a
 * notification with no row, or with readFlag 0 and stat 1, is counted. Bulk updates return the
 * number of rows changed and never create rows.
 */
package ru.ixravik.uc.uccontainer.repo.notification;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.notification.UserNotification;

@Repository
public interface UserNotificationRepository extends CrudRepository<UserNotification, Long> {

    /**
     * Rows are arrays holding the Notification and the parentActionId, newest first. Only the
     * user's rows with stat 0 exclude a notification.
     */
    @Query(value = "SELECT nt, lgg.parentActionId FROM Notification nt "
        + " LEFT OUTER JOIN LogActionExt l ON nt.logActionExt = l "
        + " LEFT OUTER JOIN LoggerActionExt lgg ON l.actionId = lgg.actionId "
        + " WHERE nt.id not in (select notificationId from UserNotification where userId = :userId and stat = 0) ORDER BY nt.id DESC")
    List<Object[]> getUserNotification(@Param("userId") Long userId);

    /**
     * Of the given ids, keeps only those the user has no UserNotification row for. Given ids 5 and
     * 7 with a row only for 5, the result is 7.
     */
    @Query(value = "SELECT nt.id FROM Notification nt "
        + " LEFT OUTER JOIN LogActionExt l ON nt.logActionExt = l "
        + " LEFT OUTER JOIN LoggerActionExt lgg ON l.actionId = lgg.actionId "
        + " WHERE nt.id in :ids and nt.id not in (select notificationId from UserNotification where userId = :userId) ORDER BY nt.id DESC")
    List<Long> getOnlyNewNotificationIdListForUser(@Param("userId") Long userId, @Param("ids") Long[] ids);

    /**
     * Starts from the user's own rows, so notifications with no row for the user are never
     * returned here. Only rows with readFlag 0 and stat 1 qualify.
     */
    @Query(value = "SELECT nt, lgg.parentActionId FROM UserNotification un "
        + "LEFT JOIN Notification nt on nt.id = un.notificationId "
        + "LEFT OUTER JOIN LogActionExt l ON nt.logActionExt = l " +
        " LEFT OUTER JOIN LoggerActionExt lgg ON l.actionId = lgg.actionId "
        + " WHERE un.userId = :userId and un.readFlag = 0 and un.stat = 1 ORDER BY nt.id DESC")
    List<Object[]> getUnreadUserNotification(@Param("userId") Long userId);

    /**
     * Returns 0 when the user has no row for that notification. It is a JPQL bulk update, so
     * UserNotification entities already loaded are not refreshed.
     */
    @Transactional
    @Modifying
    @Query(value = "UPDATE UserNotification n SET n.readFlag = :flag where n.notificationId = :id and n.userId = :userId")
    int setReadFlag(@Param("id") Long id, @Param("flag") int flag, @Param("userId") long userId);

    @Transactional
    @Modifying
    @Query(value = "UPDATE UserNotification n SET n.readFlag = :flag where n.notificationId in :ids and n.userId = :userId")
    int setReadFlag(@Param("ids") Long[] ids, @Param("flag") int flag, @Param("userId") long userId);

    @Transactional
    @Modifying
    @Query(value = "UPDATE UserNotification n SET n.stat = :stat where n.notificationId = :id and n.userId = :userId")
    int setStat(@Param("id") Long id, @Param("stat") int stat, @Param("userId") long userId);

    /**
     * Changes stat on every row the user has, whatever the notification.
     */
    @Transactional
    @Modifying
    @Query(value = "UPDATE UserNotification n SET n.stat = :stat where n.userId = :userId")
    int setStatAll(@Param("stat") int stat, @Param("userId") long userId);

    @Transactional
    @Modifying
    @Query(value = "UPDATE UserNotification n SET n.stat = :stat where n.notificationId in :ids and n.userId = :userId")
    int setStat(@Param("ids") Long[] ids, @Param("stat") int stat, @Param("userId") long userId);

    @Query(value = "select notificationId from UserNotification where userId = :user")
    List<Long> findAllNotificationID(@Param("user") Long user);

    /**
     * Returns an empty list when no row exists, and more than one element if duplicate rows exist.
     */
    @Query(value = "select notificationId from UserNotification where userId = :user and notificationId = :notificationId")
    List<Long> findNotificationByID(@Param("user") Long user, @Param("notificationId") Long notificationId);

    // количество непрочитанных уведомлений для пользователя
    @Query(value = "SELECT count(nt) as CNT FROM Notification nt "
        + " WHERE nt.id not in (SELECT un.notificationId FROM UserNotification un WHERE un.userId = :userId and (un.readFlag = 1 and un.stat = 1 or un.stat = 0))")
    List<Long> getUnreadCount(@Param("userId") Long userId);

    /**
     * Returns null when no row matches. Spring Data throws an exception if more than one row
     * matches.
     */
    UserNotification findByUserIdAndNotificationId(Long userId, Long notificationId);
}
