/*
 * Describes one СКЗИ adapter endpoint: id, display name, host and an Integer port.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile.skzi;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SkziAdapterConnectionSettingsDto {
    private Long id;
    private String name;
    private String host;
    private Integer port;
}
