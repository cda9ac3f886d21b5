package ru.ixravik.uc.uccontainer.service;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.MailboxDto;

/**
 * Catalog and mail parameter lookups; most wrap their result in Result.
 */
public interface ParamsService {
    Result getEmailParamsClear();

    Result getCatalogParams(String pluginId);

    Result getActiveCatalogsParams(String pluginId);

    Result getROKOCatalogParams();

    List<String> getAllIncommingReceiptsCatalogs();

    /** Параметры ТК (регистрационный номер, получатель, размер тома) из профиля: код 0 и PackageSettingsDto, код 1, если их нет. */
    Result getPackageSettings();

    /** Почтовый ящик расширения из профиля: код 0 и MailboxDto, данные null, если ящик не задан. */
    Result getEmailParams(String pluginId);

    /** Почтовый ящик расширения из профиля текущего пользователя или null. */
    MailboxDto getMailboxParamsOfCurrentUserProfile(String pluginId);
}
