/*
 * Pairs a login with a password as plain strings; no validation is done here.
 */
package ru.ixravik.uc.uccontainer.model.dto.security;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Учетные данные: логин и пароль.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommonCredentialsDto {
    private String login;
    private String password;
}
