/*
 * Holds a notification text, a list of target uids and a message type that starts at 3 unless set.
 */
package ru.ixravik.uc.uccontainer.model.dto.notification;

import java.util.List;

import lombok.Data;

@Data
public class PersonalNotificationMessageDto {
    String text;
    Integer msgType = 3;
    List<String> uidList;
}
