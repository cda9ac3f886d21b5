package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Типы исходящих т-упаковок (справочник uncl_core.tpkg_out_type). An unknown id gives UNKNOWN.
 */
@Getter
@AllArgsConstructor
public enum TpkgOutTypeEnum {
    TE(1, "te", "ТЕ"),
    LK(2, "lk", "ЛК"),
    FOIV(3, "fv", "ФОИВ"),
    LK_FOIV(4, "lf", "ЛК ФОИВ"),
    LK_CONVEYOR(5, "lc", "ЛК Конвейер"),
    // the TA LK as PrepareTaLkService and PrepareTaLkRokoService write it (type 2, folder TA_LK)
    LK_ROKO(2, "lk", "ЛК"),
    UNKNOWN(-1, "un", "Тип не определен");

    public static final TpkgOutTypeEnum LKCONVEYOR = LK_CONVEYOR;
    public static final TpkgOutTypeEnum LKFOIV = LK_FOIV;

    private final Integer id;
    private final String code;
    private final String name;

    public static TpkgOutTypeEnum getById(Integer id) {
        for (TpkgOutTypeEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
