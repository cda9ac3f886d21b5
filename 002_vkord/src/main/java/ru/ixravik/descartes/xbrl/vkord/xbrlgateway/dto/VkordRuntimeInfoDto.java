/*
 * Describes the application's runtime state in the OpenAPI schema: logging level, frontend buttons
 * and the address of external dictionaries, each held as a plain string with Lombok accessors and
 * both constructors.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Schema(description="Сущность состояния ВКОРД")
public class VkordRuntimeInfoDto {

    @Schema(description =  "Уровень логирования приложения", name = "Уровень логирования")
    private String debugLevel;

    @Schema(description =  "Кнопки фронта", name = "Кнопки фронта")
    private String frontendButtons;

    @Schema(description =  "Url адрес внешних справочников", name = "Внешние справочники")
    private String externalDictUrl;

}
