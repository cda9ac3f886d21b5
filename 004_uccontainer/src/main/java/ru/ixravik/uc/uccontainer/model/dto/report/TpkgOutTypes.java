package ru.ixravik.uc.uccontainer.model.dto.report;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Типы исходящих упаковок, которыми может быть отправлен отчет; id совпадают с таблицей типов
 * исходящих упаковок.
 */
@Getter
@AllArgsConstructor
public enum TpkgOutTypes {
    TE(1),
    LK(2),
    FOIV(3),
    LK_FOIV(4),
    LK_CONVEYOR(5),
    LK_ROKO(6);

    private final Integer id;

    public static TpkgOutTypes getById(Integer id) {
        for (TpkgOutTypes value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
