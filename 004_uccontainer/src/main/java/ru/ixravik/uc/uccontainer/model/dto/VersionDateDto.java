/*
 * Pairs a version string with a build date that is kept as plain text, not parsed.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Версия и дата сборки.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VersionDateDto {
    private String version;
    private String date;
}
