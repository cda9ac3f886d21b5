package ru.ixravik.uc.uccontainer.service;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;

/**
 * Каталоги обмена (СЭП через каталоги) в профиле пользователя. account - имя профиля текущего пользователя.
 */
public interface ProfileCatalogService {

    Result getCatalogsList(String account);

    Result createCatalog(Profile profile);

    Result updateCatalogsList(Profile profile);
}
