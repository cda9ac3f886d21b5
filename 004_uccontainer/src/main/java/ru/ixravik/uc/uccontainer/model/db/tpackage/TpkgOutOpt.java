package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Строка справочника uncl_core.tpkg_out_opt, как ее читают запросы JDBC.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpkgOutOpt {
    private int id;
    private String code;
    private String name;
}
