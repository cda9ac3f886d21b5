package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Пользователь и признак его доступа к исходящей упаковке.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserAccessTpkgOutDto {
    private Long userId;
    private String userName;
    private boolean access;
}
