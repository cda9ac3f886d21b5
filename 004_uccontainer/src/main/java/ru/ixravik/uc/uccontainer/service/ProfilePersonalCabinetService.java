package ru.ixravik.uc.uccontainer.service;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;

/**
 * Параметры личного кабинета (ЛК) в профиле пользователя. account - имя профиля текущего пользователя.
 */
public interface ProfilePersonalCabinetService {

    Result getPersonalCabinet(String account);

    Result updatePersonalCabinet(Profile profile);
}
