package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Требуемая подпись исходящей упаковки: роль подписанта и признак наличия подписи.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequiredSignersDto {
    private Integer signTypeRoleId;
    private String signTypeRoleName;
    private boolean signed;
}
