package ru.ixravik.uc.uccontainer.model.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Строка справочника uncl_core.dispatch_method, как ее читают запросы JDBC.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DispatchMethod {
    private int id;
    private String code;
    private String name;
}
