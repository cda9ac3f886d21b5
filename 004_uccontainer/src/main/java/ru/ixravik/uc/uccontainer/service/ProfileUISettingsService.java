package ru.ixravik.uc.uccontainer.service;

import ru.ixravik.uc.uccontainer.model.db.profileuisettings.ProfileUISettings;
import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * Settings are addressed by profile name, and optionally by element name within that profile.
 * Every operation reports its outcome through a Result.
 */
public interface ProfileUISettingsService {

    /**
     * Сохранить настройки элемента интерфейса пользователя
     *
     * @param profileUISettings данные настроек элемента интерфейса пользователя
     * @return результат операции
     */
    Result saveProfileUISettings(ProfileUISettings profileUISettings);

    /**
     * Выбрать настройки интерфейса для текущего пользователя
     *
     * @param profileName имя профиля
     * @return найденные настройки или ошибка
     */
    Result readProfileUISettings(String profileName);

    /**
     * Выбрать настройки конкретного элемента интерфейса текущего пользователя
     *
     * @param profileName имя профиля пользователя
     * @param elementName имя элемента
     * @return найденные настройки или ошибка
     */
    Result readProfileUISettingsElement(String profileName, String elementName);

    /**
     * Удалить настройки интерфейса для текущего пользователя
     *
     * @param profileName имя профиля пользователя
     * @return признак удаления
     */
    Result deleteProfileUISettings(String profileName);

    /**
     * Удалить настройки конкретного элемента интерфейсаа
     *
     * @param profileName имя профиля пользователя
     * @param elementName имя элемента
     * @return признак удаления
     */
    Result deleteProfileUISettingsElement(String profileName, String elementName);
}
