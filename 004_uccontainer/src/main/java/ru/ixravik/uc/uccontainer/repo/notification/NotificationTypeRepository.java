/*
 * CRUD access to notification types, keyed by Integer, with lookup by code.
 */
package ru.ixravik.uc.uccontainer.repo.notification;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.notification.NotificationType;

@Repository
public interface NotificationTypeRepository extends CrudRepository<NotificationType,Integer> {

    /**
     * Returns a list, which is empty when no type has the code and holds several entries if the
     * code is shared.
     */
    List<NotificationType> findByCode(String code);
}
