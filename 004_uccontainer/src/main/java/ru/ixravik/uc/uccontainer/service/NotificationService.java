/*
 * Declares the user notifications. These can be built from journal actions (send(LogActionExt) is
 * what the journal's end calls when its notification flag is set) or from ready Notification
 * objects. The interface also covers read flags and status for single ids or arrays, unread lists
 * and counts, direct mail sending, and mail configuration checks.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.notification.Notification;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import ru.ixravik.uc.uccontainer.model.dto.notification.NotificationMessageDto;

public interface NotificationService {

    void send(LogActionExt action);

    void send(Notification notification);

    void receive(Notification notification);

    void setReadFlag(Long id, int flag);

    void setReadFlag(Long[] id, int flag);

    void setStat(Long id, int stat);

    void setStat(Long[] id, int stat);

    List<NotificationMessageDto> getUnreadNotificationList();

    List<NotificationMessageDto> getNotificationList();

    Long getUnreadNotificationCount();

    void setStatAll(int stat);

    void sendMail(String[] addrs, String subj, String text);

    void sendMail(String addr, String subj, String text);

    Result testMail(MailNoticeConfigDto mailConfig);

    Result testMail();

    boolean isMailerOn();
}
