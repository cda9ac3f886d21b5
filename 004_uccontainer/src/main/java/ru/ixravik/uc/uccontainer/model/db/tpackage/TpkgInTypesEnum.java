/*
 * Mirrors the incoming-package type reference rows as constants that are looked up by stored id.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Типы входящих т-упаковок (справочник uncl_core.tpkg_in_type).
 */
@Getter
@AllArgsConstructor
public enum TpkgInTypesEnum {
    TK(2, "tk", "ТК"),
    LK(3, "lk", "ЛК"),
    NO(1, "no", "ФОИВ");

    private final Integer id;
    private final String code;
    private final String name;

    /**
     * Returns null when no id matches, including for a null id. For example, getById(3) gives LK
     * and getById(4) gives null.
     */
    public static TpkgInTypesEnum getById(Integer id) {
        for (TpkgInTypesEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
