/*
 * Holds a signer role type, position name, usage flag and certificate list, with Lombok accessors.
 */
package ru.ixravik.uc.uccontainer.model.dto.signer;

import java.util.List;

import lombok.Data;

@Data
public class SignerReplacementDto {
    Integer signTypeRoleId;
    String positionName;
    Boolean isUsed;
    List<SignerCertDto> certificates;
}
