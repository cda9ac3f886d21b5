/*
 * Adds one nested parameters object to the shared plugin base DTO; Lombok generates the accessors
 * and constructors.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile.ko;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.dto.profile.PluginDtoBase;

/**
 * Параметры специфичные для плагина КО
 */
@EqualsAndHashCode(callSuper = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PluginKODto extends PluginDtoBase {

    private PluginParamsDto pluginParams;

}
