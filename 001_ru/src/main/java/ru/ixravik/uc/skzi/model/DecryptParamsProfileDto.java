/*
 * Lombok data holder with two string fields, each null until set.
 */
package ru.ixravik.uc.skzi.model;

import lombok.Data;

@Data
public class DecryptParamsProfileDto {
    private String profileName;
    private String dataFile;

}
