/*
 * Data holder for one report role (section), carrying a human-readable label and a
 * machine-readable name.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor order is label, then name; swapping these field declarations would
 * silently swap the two arguments.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "Сущность роли (раздела) отчета")
public class SectionHeader {

    @Schema(name = "Человекочитаемое название", description = "Человекочитаемое название роли (раздела) отчета")
    private String label;

    @Schema(name = "Машиночитаемое название", description = "Машиночитаемое название роли (раздела) отчета")
    private String name;
}
