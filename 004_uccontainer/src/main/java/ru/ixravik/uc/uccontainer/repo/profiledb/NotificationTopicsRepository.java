/*
 * Keeps a profile's notification topics in line with top-level logger actions. It reads the
 * profile's topics with their action and plugin data, lists top-level action ids the profile has
 * no topic for, and deletes topics that no longer name such an action. The two DELETE methods need
 * @Modifying, without which Spring Data would not run a JPQL delete. They carry @Transactional so
 * they also work without a caller transaction.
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
import ru.ixravik.uc.uccontainer.model.db.profiledb.NotificationTopics;

@Repository
public interface NotificationTopicsRepository extends CrudRepository<NotificationTopics, Long> {
    /**
     * Each row is [topic, actionName, pluginId, plugin]. An action whose pluginId equals "shell"
     * in any letter case gets a null pluginId and a fixed display label. Any other action gets its
     * pluginId from a Plugin matched by name ignoring case, or null when none matches, and its raw
     * pluginId as the label.
     */
    @Query("SELECT DISTINCT ns, lae.actionName, " +
            "case when lower(lae.pluginId) = 'shell' then null else p.pluginId end as pluginId, " +
            "case when lower(lae.pluginId) = 'shell' then 'Оболочка' else lae.pluginId end as plugin " +
            "FROM NotificationTopics ns JOIN LoggerActionExt lae ON ns.topic_name = lae.actionId " +
            "LEFT JOIN Plugin p " +
            "      ON lower(p.pluginName) = lower(lae.pluginId) " +
            "WHERE ns.deltaProfile = :profile")
    List<Object[]> getNotificationTopics(@Param("profile") DeltaProfiles profile);

    @Transactional
    @Modifying
    @Query("DELETE FROM NotificationTopics nt WHERE nt.deltaProfile = :profile")
    void deleteNotificationTopics(@Param("profile") DeltaProfiles profile);

    /**
     * Returns the action ids of top-level actions (null parentActionId) that the profile has no
     * topic for yet. Under SQL NOT IN, a null topic_name in the subquery makes the result empty.
     */
    @Query("SELECT lae.actionId FROM LoggerActionExt lae WHERE lae.parentActionId is NULL " +
            "and lae.actionId not in " +
            "(SELECT ns.topic_name FROM NotificationTopics ns WHERE ns.deltaProfile = :profile)")
    List<String> insertTopicNameList(@Param("profile") DeltaProfiles profile);

    /**
     * Counterpart of the query above: it removes the profile's topics whose name is not the id of
     * a top-level action.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM NotificationTopics ns WHERE ns.deltaProfile = :profile " +
            "and ns.topic_name not in " +
            "(SELECT lae.actionId FROM LoggerActionExt lae WHERE lae.parentActionId is NULL)")
    void deleteExcessNotificationTopics(@Param("profile") DeltaProfiles profile);
}
