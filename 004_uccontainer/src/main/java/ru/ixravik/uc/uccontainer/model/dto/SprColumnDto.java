package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Столбец справочника: имя, наименование и тип в БД.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SprColumnDto {
    private Long id;
    private String name;
    private String nameRus;
    private String type;
}
