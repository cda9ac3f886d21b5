package ru.ixravik.uc.uccontainer.model.db;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Колонка справочника НСИ, как строка uncl_nsi.nsi_col.
 */
@Data
@NoArgsConstructor
public class NsiCol {
    private Long id;
    private Long toIdNsi;
    private String name;
    private String nameRus;
}
