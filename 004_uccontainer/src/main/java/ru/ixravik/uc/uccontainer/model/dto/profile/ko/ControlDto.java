/*
 * Holds a control officer's name and position as plain text for the profile.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile.ko;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ControlDto {
    private String name;
    private String position;
}
