package ru.ixravik.uc.uccontainer.model.dto.organization;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Значение реквизита организации и время, с которого оно действует.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgRequisiteHistory {
    private LocalDateTime dateTime;
    private String value;
}
