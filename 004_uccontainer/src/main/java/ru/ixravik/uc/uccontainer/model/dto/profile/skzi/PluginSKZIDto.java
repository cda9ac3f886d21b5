/*
 * Holds the СКЗИ extension's profile settings, extending the shared id with a list of keys.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile.skzi;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.profile.PluginDtoBase;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Настройки расширения СКЗИ в профиле.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class PluginSKZIDto extends PluginDtoBase {
    /**
     * Each KeyDto lists the extensions allowed to use it and its certificate paths.
     */
    private List<KeyDto> keys;
}
