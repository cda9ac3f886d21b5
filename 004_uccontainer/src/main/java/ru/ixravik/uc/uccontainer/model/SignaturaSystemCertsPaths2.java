/*
 * Lombok data holder pairing a personal and a public file path.
 */
package ru.ixravik.uc.uccontainer.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SignaturaSystemCertsPaths2 {
    private String personalFilePath;
    private String publicFilePath;
}
