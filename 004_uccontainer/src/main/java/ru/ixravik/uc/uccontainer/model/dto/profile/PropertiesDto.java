/*
 * Lombok generates accessors, equals, hashCode and toString. The Boolean flags can be null, while
 * maxMemory defaults to 0.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertiesDto {
    private Boolean exitConfirmation;
    private Boolean saveFilters;
    private Boolean saveTableSizes;
    private int maxMemory;
}
