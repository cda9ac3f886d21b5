/*
 * Bundles a paths object, a system flag and system catalog settings, built through the Lombok
 * builder.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ActivePathsDto {
    private PathsDto pathsDto;
    private boolean isSystem;
    private SystemCatalogSettings systemCatalogSettings;
}
