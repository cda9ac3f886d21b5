package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Пользователь и ФИО из его активного профиля.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserFioActiveProfileDto {
    private Long userId;
    private String uid;
    private String fio;
}
