package ru.ixravik.uc.uccontainer.model.dto.profile.skzi;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Системный ключ Сигнатуры: имя и сертификаты получателей.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignaturaKeyDto {
    private String name;
    private String[] certs;
}
