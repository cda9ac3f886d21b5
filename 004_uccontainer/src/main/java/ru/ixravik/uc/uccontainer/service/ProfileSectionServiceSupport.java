/*
 * Holds the lookup and save logic shared by the profile section services. Each lookup is scoped to
 * the current UID and SID taken from DeltaSecurityService. Subclasses pass a getter to read one
 * section of ServicesDto, or a setter to replace one. A replace loads the whole profile, changes
 * only that section and saves the whole profile back.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.modelmapper.ModelMapper;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ServicesDto;

/**
 * Чтение и замена одного раздела служб (services) профиля текущего пользователя; общая часть
 * сервисов разделов профиля.
 */
abstract class ProfileSectionServiceSupport {

    protected final ProfileDBService profileDBService;
    protected final DeltaSecurityService securityService;
    protected final ModelMapper modelMapper;

    protected ProfileSectionServiceSupport(ProfileDBService profileDBService, DeltaSecurityService securityService,
                                           ModelMapper modelMapper) {
        this.profileDBService = profileDBService;
        this.securityService = securityService;
        this.modelMapper = modelMapper;
    }

    /**
     * Only profiles of the current UID and SID are found, so a name that belongs to another user
     * yields an empty Optional.
     */
    private Optional<ProfileDto> find(String profileName) {
        return profileDBService.getProfileDtoByUidAndSidAndNameWithoutAuth(securityService.getCurrentUID(),
                securityService.getCurrentSID(), profileName);
    }

    /**
     * Returns code 0 with the section value as data; when the profile has no services block, data
     * is null. A missing profile gives code 1 with the name in the message.
     */
    protected Result get(String profileName, Function<ServicesDto, Object> section) {
        return find(profileName)
                .map(p -> new Result(0, "", p.getServices() == null ? null : section.apply(p.getServices())))
                .orElseGet(() -> new Result(1, "Профиль не найден: " + profileName));
    }

    /**
     * The result comes straight from saveProfile, so its code and message are whatever the save
     * reports.
     */
    protected Result update(String profileName, Consumer<ServicesDto> change) {
        Optional<ProfileDto> profile = find(profileName);
        if (profile.isEmpty()) {
            return new Result(1, "Профиль не найден: " + profileName);
        }
        ProfileDto dto = profile.get();
        // An empty ServicesDto is created first so the setter always has an object to write into,
        // even for a profile that had no services yet.
        if (dto.getServices() == null) {
            dto.setServices(new ServicesDto());
        }
        change.accept(dto.getServices());
        return profileDBService.saveProfile(dto, securityService.getCurrentUID(), securityService.getCurrentSID());
    }
}
