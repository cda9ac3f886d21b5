/*
 * Mirrors the two sources of outgoing packages as constants that are looked up by stored id.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Источники исходящих т-упаковок (справочник uncl_core.tpkg_out_src).
 */
@Getter
@AllArgsConstructor
public enum TpkgOutSrcEnum {
    FROM_DB(1, "db", "БД"),
    FROM_LOCAL_DISK(2, "ld", "Локальный диск");

    private final Integer id;
    private final String code;
    private final String name;

    /**
     * Returns FROM_DB for 1, FROM_LOCAL_DISK for 2, and null for any other id or for null.
     */
    public static TpkgOutSrcEnum getById(Integer id) {
        for (TpkgOutSrcEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
