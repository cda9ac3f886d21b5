/*
 * Finds notification settings for logger actions and notification types, identified by the type's
 * code. Settings are attached to top-level actions, those with a null parentActionId. So a child
 * action's settings are found through its parent, and the "missing" queries list top-level actions
 * that have no setting of a given type yet.
 */
package ru.ixravik.uc.uccontainer.repo.notification;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.logger.LoggerActionExt;
import ru.ixravik.uc.uccontainer.model.db.notification.NotificationSetting;

@Repository
public interface NotificationSettingRepository extends CrudRepository<NotificationSetting, Long> {
    /**
     * Moves from the given child action up to its top-level parent. For example, with child B
     * whose parentActionId is A and whose A has no parent, passing B returns A's settings for the
     * type code. A top-level action passed itself matches nothing.
     */
    @Query("SELECT ns FROM NotificationSetting ns " +
        "JOIN LoggerActionExt parentAction ON ns.action = parentAction AND parentAction.parentActionId is NULL " +
        "JOIN LoggerActionExt lg ON lg.parentActionId = parentAction.actionId " +
        " WHERE lg.actionId = :actionId and ns.notificationType.code = :typeCode")
    List<NotificationSetting> findSettings(@Param("actionId") String actionId, @Param("typeCode") String typeCode);

    /**
     * Matches settings attached directly to the given action, with no step up to a parent.
     */
    @Query("SELECT ns FROM NotificationSetting ns  WHERE ns.action.actionId = :actionId and ns.notificationType.code = :typeCode")
    List<NotificationSetting> findOperationSettings(@Param("actionId") String actionId, @Param("typeCode") String typeCode);

    /**
     * Returns top-level actions that have no setting with the given type code, for example to
     * create default settings for them.
     */
    @Query("SELECT lgg FROM LoggerActionExt lgg  WHERE lgg.parentActionId is NULL and lgg.actionId not in (SELECT ns.action.actionId FROM NotificationSetting ns JOIN NotificationType nt ON ns.notificationType = nt WHERE nt.code = :typeCode)")
    List<LoggerActionExt> getMissingLoggerActionExtListForType(@Param("typeCode") String typeCode);

    /**
     * Like the overload above, but it also takes actions whose parent is in defaultSettings, so
     * chosen child actions can get their own settings.
     */
    @Query("SELECT lgg FROM LoggerActionExt lgg " +
        " WHERE (lgg.parentActionId is NULL or lgg.parentActionId in :defaultSettings) " +
        "and lgg.actionId not in (SELECT ns.action.actionId FROM NotificationSetting ns JOIN NotificationType nt ON ns.notificationType = nt WHERE nt.code = :typeCode)")
    List<LoggerActionExt> getMissingLoggerActionExtListForType(@Param("typeCode") String typeCode,
                                           @Param("defaultSettings") Set<String> defaultSettings);
}
