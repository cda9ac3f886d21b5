package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Строка справочника uncl_core.tpkg_in_state, как ее читают запросы JDBC.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpkgInState {
    private int id;
    private String code;
    private String name;
}
