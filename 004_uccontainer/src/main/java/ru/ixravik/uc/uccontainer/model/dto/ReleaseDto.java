/*
 * Release description bean; Lombok adds an empty constructor and one taking all nine fields in
 * declaration order.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class ReleaseDto {
    private String version;
    /**
     * Primitive, so it defaults to false, and Lombok names its getter isInstall.
     */
    private boolean install;
    private boolean updVersion;
    private String dateVersion;
    private String description;
    private String comments;
    private String typeOs;
    private String archive;
    private String md5;
}
