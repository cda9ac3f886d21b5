/*
 * Data holder for one report entry point. It pairs the taxonomy identifier with group,
 * reporting-type and data-collection-period codes, each next to its Russian-language name. The
 * Schema annotations describe every field in the generated OpenAPI documentation.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Only a no-args constructor exists, so instances start empty and are filled through the Lombok
 * setters.
 */
@Data
@NoArgsConstructor
@Schema(description = "Сущность точки входа в отчет")
public class EntryPointHeader {

    @Schema(name = "Точка входа", description = "Идентификатор точки входа (по таксономии)")
    String entryPoint;

    @Schema(name = "Код группы", description = "Код группы точек входа")
    String groupCode;

    @Schema(name = "Наименование группы", description = "Наименование группы точек входа")
    String groupRus;

    @Schema(name = "Код типа", description = "Код типа отчетности")
    String typeCode;

    @Schema(name = "Наименование типа", description = "Наименование типа отчетности")
    String typeRus;

    /**
     * Holds the period code, while periodTypeRus holds its readable name; nothing here checks that
     * the two agree.
     */
    @Schema(name = "Код периодичности сбора данных", description = "Код периодичности сбора данных по точки входа")
    String periodType;

    @Schema(name = "Периодичность сбора данных", description = "Периодичность сбора данных по точке входа")
    String periodTypeRus;

    /**
     * Both the schema name and the description just repeat the field name.
     */
    @Schema(name = "infoRus", description = "infoRus")
    String infoRus;
}
