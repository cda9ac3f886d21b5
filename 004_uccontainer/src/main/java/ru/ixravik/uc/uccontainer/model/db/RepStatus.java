package ru.ixravik.uc.uccontainer.model.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Строка справочника uncl_core.rep_status, как ее читают запросы JDBC.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RepStatus {
    private int id;
    private Integer code;
    private String name;
}
