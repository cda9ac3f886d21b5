/*
 * Fetches personal-cabinet service messages as an array, given start and end ids, a sort key and a
 * limit, all passed as strings.
 */
package ru.ixravik.uc.uccontainer.service;

import ru.ixravik.uc.uccontainer.model.dto.notification.PersonalCabinetServiceMessageDto;

public interface PersonalCabinetNotificationService {

    PersonalCabinetServiceMessageDto[] receive(String idStart, String idEnd, String sortBy, String limit);
}
