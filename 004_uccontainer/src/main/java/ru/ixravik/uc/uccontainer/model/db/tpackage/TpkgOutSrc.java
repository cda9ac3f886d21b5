package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Строка справочника uncl_core.tpkg_out_src, как ее читают запросы JDBC.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpkgOutSrc {
    private int id;
    private String code;
    private String name;
}
