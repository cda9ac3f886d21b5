/*
 * One listed library: artifactId as name, description as rusName, organization name,
 * pom.properties version.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.version;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class VersionModel {
    private String version;
    private String name;
    private String rusName;
    private String organization;
}
