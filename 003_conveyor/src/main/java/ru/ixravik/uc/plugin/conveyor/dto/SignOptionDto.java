/*
 * JSON holder for one signature option, an integer id and its name. Unknown properties are
 * skipped, and an id missing from the JSON stays 0.
 */
package ru.ixravik.uc.plugin.conveyor.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Вариант схемы подписания из справочника оболочки (report-reestr-api/sign-options).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignOptionDto {
    private int id;
    private String name;
}
