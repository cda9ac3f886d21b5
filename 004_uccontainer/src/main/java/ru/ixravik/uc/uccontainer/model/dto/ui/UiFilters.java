package ru.ixravik.uc.uccontainer.model.dto.ui;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Фильтры таблицы интерфейса: списки значений, строки поиска и диапазоны дат по полям.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UiFilters {
    private Map<String, List<String>> lists;
    private Map<String, String> entrys;
    private Map<String, List<LocalDateTime>> dates;
}
