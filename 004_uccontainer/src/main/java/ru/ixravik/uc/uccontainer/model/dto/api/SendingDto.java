package ru.ixravik.uc.uccontainer.model.dto.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SMTP-сервер ящика: хост (value) и порт.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SendingDto {
    private String value;
    private String port;
}
