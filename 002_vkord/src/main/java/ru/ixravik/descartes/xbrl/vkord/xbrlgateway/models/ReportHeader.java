/*
 * Data holder describing one report: its ID, creation date, entry point and taxonomy version, all
 * kept as plain strings.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes the fields in declaration order, so reordering them changes the
 * parameter order.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "Сущность отчета")
public class ReportHeader {

    @Schema(name = "ID", description = "ID отчета")
    private String id;

    @Schema(name = "Дата создания", description = "Дата создания")
    private String creationDate;

    @Schema(name = "Точка входа", description = "Точка входа в отчет")
    private String entryPoint;

    @Schema(name = "Версия таксономия", description = "Версия таксономия")
    private String taxonomyVersion;
}
