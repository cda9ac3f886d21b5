/*
 * JSON holder for a route: an outgoing route value and its display name. Unknown properties are
 * ignored, so extra fields in the response do not break parsing.
 */
package ru.ixravik.uc.plugin.conveyor.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Маршрут ПК оболочки (transport-package-out/pc-routes).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PcRouteDto {
    private String routeOut;
    private String name;
}
