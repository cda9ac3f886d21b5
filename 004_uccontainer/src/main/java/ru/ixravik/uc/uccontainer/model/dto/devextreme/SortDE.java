package ru.ixravik.uc.uccontainer.model.dto.devextreme;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сортировка DevExtreme: поле и признак убывания.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SortDE {
    private String selector;
    private Boolean desc;
}
