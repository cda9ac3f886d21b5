package ru.ixravik.uc.uccontainer.model.dto.security;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Пользователь в списке администратора: учетная запись, SID и признак активности.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeltaUserDto {
    private String uid;
    private String sid;
    private boolean active;
}
