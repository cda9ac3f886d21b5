/*
 * Masks secrets in a profile before display by overwriting, in place, the cabinet password and
 * every CryptoPro certificate PIN that has text with a fixed mask.
 */
package ru.ixravik.uc.uccontainer.service;

import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ServicesDto;

/**
 * Подготонвка объектов с данными профиля для вывода на интерфейс
 */
public class ProfileDtoHelper {

    static final String MASK = "**********";

    /**
     * Маскирование паролей и пинов
     * @param profileDto исходный класс профиля
     * @return замаскированный класс профиля
     */
    public static ProfileDto maskPasswords(ProfileDto profileDto) {
        // A null profile or null services fails with a bare NullPointerException; a null cabinet
        // would also throw, at the getPassword call.
        if (profileDto == null || profileDto.getServices() == null) {
            throw new NullPointerException();
        }

        ServicesDto servicesDto = profileDto.getServices();

        // Blank or null passwords stay as they are, so only a value with text is replaced by the
        // mask.
        if (StringUtils.hasText(servicesDto.getCabinet().getPassword())) {
            servicesDto.getCabinet().setPassword(MASK);
        }

        if (servicesDto.getCryptoproCertList() != null) {
            servicesDto.getCryptoproCertList().forEach(cryptoproPrivateCertDto -> {
                if (StringUtils.hasText(cryptoproPrivateCertDto.getPin())) {
                    cryptoproPrivateCertDto.setPin(MASK);
                }
            });
        }

        // The same instance is returned after mutation, so the caller's object no longer holds the
        // real secrets.
        return profileDto;
    }
}
