package ru.ixravik.uc.uccontainer.model.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Страница данных справочника: столбцы, строки и общее число строк.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SprDataDto {
    private List<SprColumnDto> columns;
    private List<Map<String, Object>> data;
    private Integer dataCount;
}
