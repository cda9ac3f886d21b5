/*
 * Mutable holder of taxonomy version metadata, with the dates kept as plain strings; Lombok
 * generates accessors.
 */
package ru.ixravik.uc.plugin.conveyor.dto.taxonomy;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

@Setter(AccessLevel.PUBLIC)
@Data
public class XbrlTaxonomyInfoDto {
    String version;
    String dateBegin;
    String dateEnd;
    String comments;
    String updatedTime;
}
