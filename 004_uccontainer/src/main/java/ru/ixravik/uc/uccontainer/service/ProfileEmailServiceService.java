package ru.ixravik.uc.uccontainer.service;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;

/**
 * Почтовые ящики (СЭП через почту) в профиле пользователя. account - имя профиля текущего пользователя.
 */
public interface ProfileEmailServiceService {

    Result getEmailServices(String account);

    Result updateEmailServices(Profile profile);
}
