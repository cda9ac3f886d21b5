package ru.ixravik.uc.uccontainer.model.dto.devextreme;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Фильтр DevExtreme в виде списка элементов выражения.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FilterDE {
    private List<String> items;
}
