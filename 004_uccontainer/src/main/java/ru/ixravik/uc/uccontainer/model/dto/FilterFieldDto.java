/*
 * Pairs a field name with its values, kept together as one string; Lombok generates accessors.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@lombok.Data
@AllArgsConstructor
@NoArgsConstructor
public class FilterFieldDto {
    private String fieldName;
    private String fieldValues;

}
