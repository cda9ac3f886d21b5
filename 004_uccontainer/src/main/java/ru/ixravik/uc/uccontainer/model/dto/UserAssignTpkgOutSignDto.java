package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Пользователь и признак его назначения подписантом исходящей упаковки.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserAssignTpkgOutSignDto {
    private Long userId;
    private String userName;
    private String fio;
    private boolean assign;
}
