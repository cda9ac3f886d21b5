package ru.ixravik.uc.uccontainer.model.dto.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сервер приема писем ящика: хост (value), протокол и порт.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReceivingDto {
    private String value;
    private String protocol;
    private String port;
}
