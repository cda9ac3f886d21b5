/*
 * Fixed set of outgoing package dispatch methods, each carrying the id, code and Russian name of
 * its lookup row.
 */
package ru.ixravik.uc.uccontainer.model.db;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Способы отправки исходящих т-упаковок (справочник uncl_core.dispatch_method).
 */
@Getter
@AllArgsConstructor
public enum DispatchMethodEnum {
    EM(1, "em", "Электронная почта"),
    FD(2, "fd", "Каталог"),
    LD(3, "ld", "Личный кабинет");

    private final Integer id;
    private final String code;
    private final String name;

    /**
     * Linear search by id. It returns null for an unknown id or a null argument, because
     * Integer.equals(null) is false. For example, getById(2) gives FD.
     */
    public static DispatchMethodEnum getById(Integer id) {
        for (DispatchMethodEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
