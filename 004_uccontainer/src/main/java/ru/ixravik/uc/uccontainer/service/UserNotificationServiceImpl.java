/*
 * Keeps per-user state for notifications in UserNotification rows keyed by user id and
 * notification id. Each row holds a state value and a read flag. Most operations first resolve the
 * current user through getDeltaUsers, which pairs the security UID with the profile's secondary
 * user id. The setters update rows that already exist and insert rows for notifications that have
 * none, so a notification without a row has never been touched by that user.
 * filterUserNotification relies on this by treating any existing row as read.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.model.db.notification.UserNotification;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.dto.notification.NotificationMessageDto;
import ru.ixravik.uc.uccontainer.repo.notification.UserNotificationRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.ProfileDBProcessor;

@Service
public class UserNotificationServiceImpl implements UserNotificationService {

    private static final Logger log = LoggerFactory.getLogger(UserNotificationServiceImpl.class);

    private DeltaUsersRepository deltaUsersRepository;

    private ProfileDBService profileDBService;

    private DeltaSecurityService deltaSecurityService;

    private UserNotificationRepository userNotificationRepository;

    @Autowired
    private ProfileDBProcessor dbProcessor;

    @Autowired
    public UserNotificationServiceImpl(DeltaUsersRepository deltaUsersRepository,
                                ProfileDBService profileDBService,
                                DeltaSecurityService deltaSecurityService,
                                UserNotificationRepository userNotificationRepository) {
        this.deltaUsersRepository = deltaUsersRepository;
        this.profileDBService = profileDBService;
        this.deltaSecurityService = deltaSecurityService;
        this.userNotificationRepository = userNotificationRepository;
    }

    /**
     * Optional.get throws NoSuchElementException when no user matches the UID and secondary-id
     * pair, so every operation that resolves the current user fails the same way.
     */
    public DeltaUsers getDeltaUsers() {
        String uid = deltaSecurityService.getCurrentUID();
        String sid = profileDBService.getSecondaryUserId();
        Optional<DeltaUsers> deltaUsers = deltaUsersRepository.getDeltaUser(uid, sid);
        return deltaUsers.get();
    }


    @Override
    public void saveUsersNotification(Long notificationId, int stat, int readFlag) {
        DeltaUsers deltaUsers = getDeltaUsers();
        UserNotification userNotification = new UserNotification();
        userNotification.setUserId(deltaUsers.getId());
        userNotification.setNotificationId(notificationId);
        userNotification.setStat(stat);
        userNotification.setReadFlag(readFlag);
        userNotificationRepository.save(userNotification);
    }

    /**
     * Takes the user id explicitly so bulk loops can insert rows without resolving the current
     * user again for each one.
     */
    public void saveUsersNotificationForUserId(Long notificationId, int stat, int readFlag, Long userId) {
        UserNotification userNotification = new UserNotification();
        userNotification.setUserId(userId);
        userNotification.setNotificationId(notificationId);
        userNotification.setStat(stat);
        userNotification.setReadFlag(readFlag);
        userNotificationRepository.save(userNotification);
    }


    @Override
    public List<Object[]> getAllNotificationUser() {
        DeltaUsers deltaUsers = getDeltaUsers();
        return dbProcessor.getUserNotificationList(deltaUsers.getId());
    }


    @Override
    public List<Object[]> getUnreadNotificationUser() {
        DeltaUsers deltaUsers = getDeltaUsers();
        return userNotificationRepository.getUnreadUserNotification(deltaUsers.getId());
    }


    /**
     * For an existing row, only the read flag is set. A new row gets
     * state 1 together with the flag.
     */
    @Override
    public void setReadFlag(Long id, int flag) {
        DeltaUsers deltaUsers = getDeltaUsers();
        addNewNotificationToUserFlagRead(id, deltaUsers.getId(), flag);
    }

    @Override
    public void setReadFlag(Long[] ids, int flag) {

        DeltaUsers deltaUsers = getDeltaUsers();
        // A null array does nothing beyond the user lookup.
        if (ids != null) {
            Long userId = deltaUsers.getId();
            // Existing rows get the new flag in one bulk update. Then each id the repository
            // reports as having no row for this user gets a new row with state 1 and the requested
            // flag.
            userNotificationRepository.setReadFlag(ids, flag, userId);
            userNotificationRepository.getOnlyNewNotificationIdListForUser(deltaUsers.getId(), ids)
                    .forEach(n -> {
                        saveUsersNotificationForUserId(n, 1, flag, userId);
                    });
        }
    }

    @Override
    public void setStat(Long id, int stat) {
        DeltaUsers deltaUsers = getDeltaUsers();
        // A newly created row starts with read flag 1.
        addNewNotificationToUser(id, deltaUsers.getId(), stat, 1);
    }

    @Override
    public void setStat(Long[] ids, int stat) {
        // Mirrors the bulk flag update: existing rows get the state, and ids without a row get a
        // new row with that state and read flag 1.
        Long userId = getDeltaUsers().getId();
        userNotificationRepository.setStat(ids, stat, userId);
        userNotificationRepository.getOnlyNewNotificationIdListForUser(userId, ids)
                .forEach(n -> {
                    saveUsersNotificationForUserId(n, stat, 1, userId);
                });

    }

    
    private void addNewNotificationToUserFlagRead(Long notificationId, Long userId, int flag) {
        // Loads every notification id the user has a row for, then checks membership with
        // List.contains.
        List<Long> notificationIdList = userNotificationRepository.findAllNotificationID(userId);
        if (notificationIdList.contains(notificationId)) {
            log.info("Уведомление изменено ReadFlag - "
                    + notificationId
                    + " ReadFlag - " +
                    flag
                    + " userId - "
                    + userId
            );
            userNotificationRepository.setReadFlag(notificationId, flag, userId);
        } else {
            log.info("Уведомление изменено ReadFlag - "
                    + notificationId
                    + " ReadFlag - "
                    + flag
                    + " stat - 1 "
                    + "userId - "
                    + userId
            );
            // Resolves the current user again instead of using userId, so the row belongs to the
            // current user.
            saveUsersNotification(notificationId, 1, flag);
        }
    }

    private void addNewNotificationToUser(Long notificationId, Long userId, int stat, int flag) {
        // Queries only the pair of this user and this notification, then checks whether the id
        // came back.
        List<Long> notificationIDList = userNotificationRepository.findNotificationByID(userId, notificationId);

        if (notificationIDList.contains(notificationId)) {
            userNotificationRepository.setStat(notificationId, stat, userId);
        } else {
            saveUsersNotification(notificationId, stat, flag);
        }
    }

    @Override
    public List<NotificationMessageDto> filterUserNotification(List<NotificationMessageDto> notificationMessageDtoList) {
        DeltaUsers deltaUsers = getDeltaUsers();
        List<Long> receivedList = userNotificationRepository.findAllNotificationID(deltaUsers.getId());
        // A notification is marked read whenever the user has any row for it, whatever that row's
        // read flag holds. For example, a row created by setStat with flag 0 still marks the DTO
        // read. The same list objects are changed and returned.
        notificationMessageDtoList.forEach(c -> c.getData().setIsRead(receivedList.contains(c.getData().getId())));
        return notificationMessageDtoList;
    }

    private boolean checkNotificationUser(long notificationId, long userId) {
        UserNotification userNotification = userNotificationRepository.findByUserIdAndNotificationId(userId, notificationId);
        return userNotification != null;
    }

    @Override
    public Long getUnreadCount() {
        DeltaUsers deltaUsers = getDeltaUsers();
        // The count arrives as the first element of a list; a null or empty result gives 0.
        List<Long> list = userNotificationRepository.getUnreadCount(deltaUsers.getId());
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        return 0l;
    }

    @Override
    public void setStatAll(int stat) {
        DeltaUsers deltaUsers = getDeltaUsers();
        // Applies one state value to this user's notifications in a single repository call.
        userNotificationRepository.setStatAll(stat, deltaUsers.getId());
    }
}
