package ru.ixravik.uc.uccontainer.model.dto.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Маршрут личного кабинета: наименование и код маршрута.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PCRouteDTO {
    private String name;
    private String route;
}
