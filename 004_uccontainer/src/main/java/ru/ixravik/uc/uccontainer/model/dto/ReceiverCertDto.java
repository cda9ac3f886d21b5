package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сертификат получателя для шифрования: имя, путь к файлу, режим.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverCertDto {
    private String name;
    private String path;
    private Integer mode;
}
