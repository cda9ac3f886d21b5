/*
 * Holds one signer role as a Lombok bean: numeric id, name and an integer actual value.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Роль подписанта.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignTypeRoleDto {
    private Integer id;
    private String name;
    private Integer actual;
}
