package ru.ixravik.uc.uccontainer.model.dto.security;

import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Данные пользователя: учетная запись, полное имя, группы (роли), способ аутентификации и SID.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeltaUserDataDto {
    private String uid;
    private String fullName;
    private String[] groups;
    private DeltaSecurityConfig.DELTA_AUTHENTICATION_TYPE authentication;
    private String sid;
}
