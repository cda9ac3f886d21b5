/*
 * API-facing model for creating a report, documented for OpenAPI.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Data;

@Schema(description = "Сущность создания отчета")
@Data
@AllArgsConstructor
public class CreateReportVkordDto {
    @Schema(description = "Идентификатор отчета", name = "Идентификатор отчета")
    String identifier;

    @Schema(description = "Контекстный период", name = "Контекстный период")
    String instant;

    @Schema(description = "Дата окончания", name = "Дата окончания")
    String durationEnd;

    /**
     * In the all-args constructor durationEnd comes before durationStart, so the argument order is
     * identifier, instant, durationEnd, durationStart, entrypoint, predefinedId, parameters.
     */
    @Schema(description = "Дата начала", name = "Дата начала")
    String durationStart;

    @Schema(description = "Точка входа в отчет", name = "Точка входа")
    String entrypoint;

    String predefinedId;

    /**
     * Unlike the maps in CreateReportCoreDto, this one has no initializer and is null unless the
     * constructor supplies it.
     */
    @Schema(description = "Пары ключ-значение аргументов", name = "Аргументы")
    HashMap<String, String> parameters;
}
