/*
 * Holds filter criteria both as a list of field entries and as a string-to-string map; Lombok
 * supplies accessors and constructors.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@lombok.Data
@AllArgsConstructor
@NoArgsConstructor
public class FilterDto {
    private List<FilterFieldDto> filter;
    private Map<String,String> mapFilter;

}
