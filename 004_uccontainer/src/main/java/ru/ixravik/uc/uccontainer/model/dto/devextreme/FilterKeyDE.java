package ru.ixravik.uc.uccontainer.model.dto.devextreme;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Группа DevExtreme: значение ключа, число записей и вложенные группы.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FilterKeyDE {
    private String key;
    private int count;
    private List<FilterKeyDE> items;
}
