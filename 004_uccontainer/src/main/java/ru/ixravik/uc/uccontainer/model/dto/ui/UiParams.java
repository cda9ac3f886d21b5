package ru.ixravik.uc.uccontainer.model.dto.ui;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры таблицы интерфейса: поле и направление сортировки, фильтры.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UiParams {
    private String sortField;
    private String sortValue;
    private UiFilters filters;
}
