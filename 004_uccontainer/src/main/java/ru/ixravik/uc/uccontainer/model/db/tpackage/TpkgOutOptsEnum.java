/*
 * Mirrors the two packing options as constants that are looked up by stored id.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Варианты упаковки (справочник uncl_core.tpkg_out_opt).
 */
@Getter
@AllArgsConstructor
public enum TpkgOutOptsEnum {
    INTO_ONE_FILE(1, "f1", "в один файл"),
    INTO_SEPARATE_FILES(2, "fn", "в отдельные файлы");

    private final Integer id;
    private final String code;
    private final String name;

    /**
     * Returns INTO_ONE_FILE for 1, INTO_SEPARATE_FILES for 2, and null for any other id, including
     * null.
     */
    public static TpkgOutOptsEnum getById(Integer id) {
        for (TpkgOutOptsEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
