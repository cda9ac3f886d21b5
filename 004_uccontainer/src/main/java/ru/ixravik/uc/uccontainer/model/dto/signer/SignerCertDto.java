package ru.ixravik.uc.uccontainer.model.dto.signer;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.UserFioActiveProfileDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сертификат подписанта (замещение подписи): сотрудник, путь или имя сертификата, режим, активность, ПИН, пользователь и файлы доверенности.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignerCertDto {
    private Long id;
    private String employeeName;
    private String certPath;
    private String certName;
    private Integer mode;
    private Boolean isActive;
    private String pin;
    private UserFioActiveProfileDto userFioActiveProfileDto;
    private List<APFileDto> apFileList;
}
