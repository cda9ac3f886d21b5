/*
 * Mutable holder for one taxonomy entry point with its group, type and period fields; Lombok
 * generates accessors and equality.
 */
package ru.ixravik.uc.plugin.conveyor.dto.taxonomy;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

@Setter(AccessLevel.PUBLIC)
@Data
public class XbrlEntryPointDto {
    String entryPoint;
    String groupCode;
    String groupRus;
    String typeCode;
    String typeRus;
    String periodType;
    String periodTypeRus;
    String infoRus;
}
