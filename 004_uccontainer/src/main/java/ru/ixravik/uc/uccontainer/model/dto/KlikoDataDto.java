/*
 * Carries the contents of a reference table: the column descriptions in a map keyed by string, and
 * each row as a map from a string key to a cell value.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Данные справочника: описание столбцов и строки.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KlikoDataDto {
    private Map<String, KlikoMetaTableDto> klikoMeta;
    private List<Map<String, Object>> data;
}
