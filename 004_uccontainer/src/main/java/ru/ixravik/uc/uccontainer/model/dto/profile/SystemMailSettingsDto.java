package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Параметры почтового соединения, как их передает интерфейс настроек.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class SystemMailSettingsDto extends SystemMailSettings {

}
