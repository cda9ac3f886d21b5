/*
 * Carries one plugin identifier; Lombok generates accessors, equality and both constructors.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile.skzi;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AllowDto {

    private String pluginId;

}
