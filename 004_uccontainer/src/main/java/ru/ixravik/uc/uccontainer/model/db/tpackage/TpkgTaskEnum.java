/*
 * Mirrors the transfer-task reference rows as constants that are looked up by stored id.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Задания на передачу (справочник uncl_core.tpkg_task).
 */
@Getter
@AllArgsConstructor
public enum TpkgTaskEnum {
    FOIV(1, "fv", "ФОИВ"),
    LK(2, "lk", "Личный кабинет"),
    CONVEYOR(3, "cv", "Конвейер");

    private final Integer id;
    private final String code;
    private final String name;

    /**
     * Scans the three constants. An id of 3 gives CONVEYOR, while 0, 4 or null give null, so
     * callers must handle a missing task.
     */
    public static TpkgTaskEnum getById(Integer id) {
        for (TpkgTaskEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
