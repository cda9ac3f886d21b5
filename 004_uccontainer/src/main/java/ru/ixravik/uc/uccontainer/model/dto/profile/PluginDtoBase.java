package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Общая часть настроек расширения в профиле; параметры конкретных расширений в наследниках.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginDtoBase {
    private String id;
}
