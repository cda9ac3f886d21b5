package ru.ixravik.uc.uccontainer.model.db;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Условие поиска по колонке данных справочника, приходит из UI в JSON.
 */
@Data
@NoArgsConstructor
public class SprDataSearchObject {
    private String columnName;
    /** date, varchar или numeric */
    private String columnType;
    private Object columnValue;
}
