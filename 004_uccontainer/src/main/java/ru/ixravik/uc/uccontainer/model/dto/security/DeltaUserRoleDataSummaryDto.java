/*
 * Groups one user's identity with all of that user's roles, held in a single DeltaRoleObjectDto
 * array rather than one row per role.
 */
package ru.ixravik.uc.uccontainer.model.dto.security;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Пользователь со всеми его ролями.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeltaUserRoleDataSummaryDto {
    private String sid;
    private String fullName;
    private String uid;
    private DeltaRoleObjectDto[] roles;
}
