/*
 * Lombok data holder pairing a profile name with its PIN code.
 */
package ru.ixravik.uc.uccontainer.model.dto.signatura;

import lombok.Data;

@Data
public class SignaturaProfileDto {
    private String profileName;
    private String pinCode;
}
