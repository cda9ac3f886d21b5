/*
 * Data holder for one taxonomy release: its version, the start and end of its validity as strings,
 * and a display name.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Schema(description = "Сущность таксономии")
public class TaxonomyHeader {
    @Schema(name = "Версия", description = "Версия таксономии")
    private String version;

    @Schema(name = "Дата начала", description = "Дата начала действия таксономии")
    private String dateBegin;

    @Schema(name = "Дата окончания", description = "Дата окончания действия таксономии")
    private String dateEnd;

    /**
     * The field is named comments, but its schema documents it as the taxonomy's name.
     */
    @Schema(name = "Наименование", description = "Наименование таксономии")
    private String comments;
}
