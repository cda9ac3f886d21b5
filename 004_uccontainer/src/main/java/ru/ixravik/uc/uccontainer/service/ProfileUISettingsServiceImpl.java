package ru.ixravik.uc.uccontainer.service;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.profileuisettings.ProfileUISettings;
import ru.ixravik.uc.uccontainer.model.db.profileuisettings.ProfileUISettingsParams;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.profileuisettings.ProfileUISettingsParamsRepository;
import ru.ixravik.uc.uccontainer.repo.profileuisettings.ProfileUISettingsRepository;

/**
 * Result code 0 means success and 1 means nothing was found. readProfileUISettingsElement returns
 * 0 in both cases.
 */
@Service
public class ProfileUISettingsServiceImpl implements ProfileUISettingsService {

    private static final Logger log = LoggerFactory.getLogger(ProfileUISettingsServiceImpl.class);

    @Autowired
    private ProfileUISettingsRepository profileUISettingsRepository;

    @Autowired
    private ProfileUISettingsParamsRepository profileUISettingsParamsRepository;

    /**
     * Сохранить настройки интрфейса пользователя для
     * конкретного элемента ВЕБ-интерфейса
     *
     * @param profileUISettings_json json с настройками сохраняемого элемента интерфейса пользователя
     * @return результат операции
     */
    @Override
    @Transactional
    public Result saveProfileUISettings(ProfileUISettings profileUISettings_json) {

        // Попытаемся найти настройки в базе данных
        ProfileUISettings profileUISettings =
                profileUISettingsRepository.findFirstByUaNameAndElementName(
                        profileUISettings_json.getUaName(),
                        profileUISettings_json.getElementName()
                ).orElse(null);

        // A new record copies only uaName, elementName and the params, so any other field of the
        // incoming object is not stored.
        if (profileUISettings == null) {
            // Если настройки этого элемента ещё не были добавлены - добавить
            // Скопировать уа и элемент
            profileUISettings = new ProfileUISettings();
            profileUISettings.setUaName(profileUISettings_json.getUaName());
            profileUISettings.setElementName(profileUISettings_json.getElementName());
            profileUISettings.setProfileUISettingsParams(new ArrayList<>());

            // Именем переменной, используемой в лямбда-выражении,
            // должна быть финальная переменная
            ProfileUISettings finalProfileUISettings = profileUISettings;
            // The incoming params list must be non-null. An empty list creates settings with no
            // params.
            profileUISettings_json.getProfileUISettingsParams().forEach(profileUISettingsParams_json -> {
                ProfileUISettingsParams profileUISettingsParams = new ProfileUISettingsParams();
                profileUISettingsParams.setParamName(profileUISettingsParams_json.getParamName());
                profileUISettingsParams.setParamValue(profileUISettingsParams_json.getParamValue());
                // Each param points back to its parent and is also added to the parent's list, so
                // both sides agree before the save.
                profileUISettingsParams.setProfile_ui_settings(finalProfileUISettings);

                finalProfileUISettings.getProfileUISettingsParams().add(profileUISettingsParams);
            });

        } else {

            // Если добавлялась позже - тогда замена параметров
            List<ProfileUISettingsParams> profileUISettingsParams =
                    profileUISettings.getProfileUISettingsParams();
            List<ProfileUISettingsParams> profileUISettingsParams_json =
                    profileUISettings_json.getProfileUISettingsParams();

            // Example: stored {a, b} and incoming {b, c}. Then b gets the new value, c is created
            // and a is deleted.
            List<ProfileUISettingsParams> profileUISettingsParams_result = new ArrayList<>();
            // This is a view over the stored list, not a copy. Removing from it also removes from
            // profileUISettingsParams, so a matched param is not searched again. What remains at
            // the end is exactly the unmatched params.
            List<ProfileUISettingsParams> profileUISettingsParams_toDelete =
                    profileUISettingsParams.subList(0, profileUISettingsParams.size());

            // Для всех новых пришедших параметров Json
            for (ProfileUISettingsParams profileUISettingsParam_json :
                    profileUISettingsParams_json) {

                // If the incoming list repeats a name, the first one updates the stored param. The
                // later ones become new params, since the stored param has already left the list.
                boolean newParam = true;

                // Просматриваем весь имеющийся массив параметров
                for (ProfileUISettingsParams profileUISettingsParam :
                        profileUISettingsParams) {

                    // Если имена параметров одинаковые
                    if (profileUISettingsParam.getParamName().equals(profileUISettingsParam_json.getParamName())) {

                        // То параметр не для удаления - исключаем его из списка на удаление
                        profileUISettingsParams_toDelete.remove(profileUISettingsParam);

                        // и оставляем в результирующем списке с новым значением
                        profileUISettingsParam.setParamValue(profileUISettingsParam_json.getParamValue());
                        profileUISettingsParams_result.add(profileUISettingsParam);

                        // И параметр не новый
                        newParam = false;

                        // The break is also required. The removal changed the list being iterated,
                        // so continuing the loop would throw ConcurrentModificationException.
                        break;      // если параметр был найден - нет смысла в просмотре остальных параметров
                    }
                }

                // Если параметр не был найден
                if (newParam) {
                    // Добавляем в список на сохранение в базу
                    profileUISettingsParams_result.add(
                            new ProfileUISettingsParams(
                                    profileUISettingsParam_json.getParamName(),
                                    profileUISettingsParam_json.getParamValue(),
                                    profileUISettings
                            ));
                }
            }

            // Stale params are deleted separately; an empty incoming list deletes every stored param
            // of this element.
            this.profileUISettingsParamsRepository.deleteAll(profileUISettingsParams_toDelete);
            // The entity's own list then takes the kept and new params (Hibernate refuses a new list
            // in place of an orphan-removing collection).
            profileUISettingsParams.clear();
            profileUISettingsParams.addAll(profileUISettingsParams_result);
        }

        // Сохраняем настройки в базу в транзакции
        this.profileUISettingsRepository.save(profileUISettings);

        return new Result(0, "Сохранены настройки UI профиля " + profileUISettings.getUaName()
                + ", элемент:" + profileUISettings.getElementName());
    }

    /**
     * Получить все имеющиеся настройки интерфейса текущего пользователя
     *
     * @param profileName имя профиля пользователя
     * @return настройки интерфейса для текущего пользователя
     */
    @Override
    public Result readProfileUISettings(String profileName) {
        List<ProfileUISettings> profileUISettingsList = profileUISettingsRepository.findAllByUaName(profileName);
        // Both null and an empty list give code 1.
        if (profileUISettingsList != null && profileUISettingsList.size() > 0) {
            return new Result(0, "Найдены настройки UI профиля " + profileName +
                    ", элементов:" + profileUISettingsList.size(), profileUISettingsList);
        }

        return new Result(1, "Нет сохраненных настроек для " + profileName);
    }

    /**
     * Выбрать настройки конкретного элемента интерфейса текущего пользователя
     *
     * @param profileName имя профиля пользователя
     * @param elementName имя элемента
     * @return найденные настройки
     */
    @Override
    public Result readProfileUISettingsElement(String profileName, String elementName) {

        ProfileUISettings profileUISettings = profileUISettingsRepository.
                findFirstByUaNameAndElementName(profileName, elementName).
                orElse(null);

        // Code 0 is returned even when nothing matches, and the payload is then null.
        return new Result(0, "Найдены настройки UI " + profileName +
                ", элемент:" + elementName, profileUISettings);
    }

    /**
     * Удалить настройки интерфейса для текущего пользователя
     *
     * @param profileName имя профиля пользователя
     * @return признак удаления
     */
    @Override
    public Result deleteProfileUISettings(String profileName) {

        List<ProfileUISettings> profileUISettingsList = profileUISettingsRepository.findAllByUaName(profileName);
        // An empty list also counts as success. Code 1 comes only when the repository returns
        // null.
        if (profileUISettingsList != null) {
            this.profileUISettingsRepository.deleteAll(profileUISettingsList);
            return new Result(0, "Удалены все настройки UI " + profileName);
        }

        return new Result(1, "Не найдены настройки UI " + profileName);
    }

    /**
     * Удалить настройки конкретного элемента интерфейсаа
     *
     * @param profileName имя профиля пользователя
     * @param elementName имя элемента
     * @return признак удаления
     */
    @Override
    @Transactional
    public Result deleteProfileUISettingsElement(String profileName, String elementName) {

        ProfileUISettings profileUISettings = profileUISettingsRepository.
                findFirstByUaNameAndElementName(profileName, elementName).
                orElse(null);

        if (profileUISettings != null) {
            this.profileUISettingsRepository.delete(profileUISettings);
            return new Result(0, "Удалены настройки UI " + profileName +
                    ", элемент:" + elementName);
        }

        return new Result(1, "Не найдены настройки UI " + profileName +
                ", элемент:" + elementName);
    }


}
