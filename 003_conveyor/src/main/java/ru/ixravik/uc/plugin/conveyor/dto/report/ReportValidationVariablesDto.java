/*
 * A name and value pair, both kept as strings. Unknown JSON properties are ignored.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Переменная проверки из ответа валидации ядра XBRL.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportValidationVariablesDto {
    private String name;
    private String value;
}
