package ru.ixravik.uc.uccontainer.web;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetCredentialsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;

/**
 * In the implementation a Result code of 0 means the check passed, 1 means missing data or a
 * connection error, and 2 means there are no available tasks.
 */
public interface PersonalCabinetClient {


    /**
     * Выполняется проверка доступности ЛК без указания профиля пользователя,
     * Параметры проверки задаются через url, логин, пароль. В ответ отдается объект Result
     */
    Result checkCabinetConnection(String url, String login, String password);

    /**
     * Проверка доступности ЛК, параметры проверки, логин и пароль, URL берутся из cabinetCredentialsDto
     */
    Result checkCabinetConnection(CabinetCredentialsDto cabinetCredentialsDto);


    /**
     * Проверка доступности ЛК, пароль берется из параметров ЛК в профиле пользователя
     */
    Result checkCabinetConnection(String url, String login, ProfileDto profileDto);
}
