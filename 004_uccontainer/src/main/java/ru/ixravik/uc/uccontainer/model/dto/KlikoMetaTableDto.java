package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Описание столбца таблицы справочника: порядок, тип JDBC, имя типа, точность и масштаб.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KlikoMetaTableDto {
    private int order;
    private int typeNumber;
    private String typeName;
    private int precision;
    private int scale;
}
