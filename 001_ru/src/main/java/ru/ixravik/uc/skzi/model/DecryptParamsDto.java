/*
 * Lombok data holder with three string fields, each null until set.
 */
package ru.ixravik.uc.skzi.model;

import lombok.Data;

@Data
public class DecryptParamsDto {
    private String dataFile;
    private String personalCert;
    private String publicCert;
}
