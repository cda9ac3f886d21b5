package ru.ixravik.uc.uccontainer.model.dto.security;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Роль пользователя и объект (расширение или раздел), к которому она относится.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeltaUserRoleDataDto {
    private String sid;
    private String fullName;
    private String uid;
    private String role;
    private String obj;
}
