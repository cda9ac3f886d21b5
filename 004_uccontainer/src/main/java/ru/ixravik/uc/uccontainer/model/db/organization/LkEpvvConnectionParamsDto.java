package ru.ixravik.uc.uccontainer.model.db.organization;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры подключения к личному кабинету в профиле и XML организации (с логином и паролем).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LkEpvvConnectionParamsDto {
    private Long id;
    private String name;
    private String url;
    private String login;
    private String password;
    private String cryptcp;
}
