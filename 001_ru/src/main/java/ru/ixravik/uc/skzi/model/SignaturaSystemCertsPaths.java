package ru.ixravik.uc.skzi.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Пути сертификатов, нужные для работы сервиса
 */
@Data
@AllArgsConstructor
public class SignaturaSystemCertsPaths {
    /**
     * Lombok builds the constructor in field order, publicCert then personalCert, so reordering
     * these fields swaps the arguments.
     */
    private String publicCert;
    private String personalCert;
}
