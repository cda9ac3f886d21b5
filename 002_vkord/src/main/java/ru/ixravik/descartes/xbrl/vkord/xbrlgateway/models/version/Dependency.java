/*
 * Binds one POM dependency element, keeping only its groupId and artifactId; other child elements
 * are skipped because the mapper ignores unknown properties.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.version;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Setter
@Getter
public class Dependency {

    /**
     * InfoVersionServiceImpl checks this for "ru.ixravik" to decide which nested libraries to
     * describe.
     */
    @JacksonXmlProperty(localName = "groupId", namespace = "http://maven.apache.org/POM/4.0.0")
    private String groupId;
    /**
     * Matched exactly against the part of a nested jar name between the last '/' and the last '-',
     * so a jar not named artifactId-version.jar is not found.
     */
    @JacksonXmlProperty(localName = "artifactId", namespace = "http://maven.apache.org/POM/4.0.0")
    private String artifactId;

    @Override
    public String toString() {
        return "Dependency{" +
                "groupId='" + groupId + '\'' +
                ", artifactId='" + artifactId + '\'' +
                '}';
    }
}
