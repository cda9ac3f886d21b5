/*
 * Mirrors the receive-method reference rows as constants, and getById maps a stored id back to a
 * constant.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Способы приема входящих т-упаковок (справочник uncl_core.receive_method). An unknown id gives UNKNOWN.
 */
@Getter
@AllArgsConstructor
public enum ReceiveMethodEnum {
    UNKNOWN(0, "un", "Не определен"),
    SP(2, "sp", "Электронная почта"),
    MP(3, "mp", "Личный кабинет"),
    LD(1, "ld", "Локальный каталог");

    private final Integer id;
    private final String code;
    private final String name;

    /**
     * Scans the four constants linearly. A null id matches nothing and gives UNKNOWN; for example,
     * getById(3) gives MP and getById(7) gives UNKNOWN.
     */
    public static ReceiveMethodEnum getById(Integer id) {
        for (ReceiveMethodEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
