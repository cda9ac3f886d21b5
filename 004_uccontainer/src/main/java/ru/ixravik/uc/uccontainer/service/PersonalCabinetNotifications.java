/*
 * Constants for the cabinet request: the URL scheme, the endpoint path and the notification type
 * code.
 */
package ru.ixravik.uc.uccontainer.service;

public abstract class PersonalCabinetNotifications {
    public static final String CABINET_PROTOCOL = "https";
    public static final String NOTIFICATION_PATH = "/back/rapi2/notifications";
    public static final String NOTIFICATION_TYPE_CODE = "1";
}
