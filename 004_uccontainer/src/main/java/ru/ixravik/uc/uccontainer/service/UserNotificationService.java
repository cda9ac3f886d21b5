/*
 * Package-private contract for per-user notification state, namely the processing state and the
 * read flag. It covers single and bulk setters, read and unread listings, an unread count, and
 * marking DTOs as read.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.notification.NotificationMessageDto;

interface UserNotificationService {

    void saveUsersNotification(Long notification, int stat, int flag);

    /**
     * Rows come back as untyped Object arrays, so callers must know the column order.
     */
    List<Object[]> getAllNotificationUser();

    List<Object[]> getUnreadNotificationUser();

    Long getUnreadCount();

    void setReadFlag(Long notification, int flag);

    void setReadFlag(Long[] notification, int flag);

    void setStat(Long notification, int stat);

    void setStat(Long[] notification, int stat);

    List<NotificationMessageDto> filterUserNotification(List<NotificationMessageDto> notificationMessageDtoList);

    void setStatAll(int stat);
}
