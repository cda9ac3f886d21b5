/*
 * Binds the few elements of a Maven pom.xml that the version listing needs, read by XmlMapper with
 * unknown properties ignored. The same type serves the main jar and each nested jar, so any field
 * may be null when its element is absent.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.version;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Setter
@Getter
@XmlRootElement(name = "project", namespace = "http://maven.apache.org/POM/4.0.0")
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PomXmlModel {

    /**
     * Copied into VersionModel.rusName; null when the POM has no description.
     */
    @JacksonXmlProperty(localName = "description", namespace = "http://maven.apache.org/POM/4.0.0")
    private String description;
    /**
     * Copied into VersionModel.name.
     */
    @JacksonXmlProperty(localName = "artifactId", namespace = "http://maven.apache.org/POM/4.0.0")
    private String artifactId;
    @JacksonXmlProperty(localName = "organization", namespace = "http://maven.apache.org/POM/4.0.0")
    private Organization organization;
    /**
     * Used only for the main jar, to pick which bundled ru.ixravik libraries to inspect.
     */
    @JacksonXmlProperty(localName = "dependencies", namespace = "http://maven.apache.org/POM/4.0.0")
    private Dependencies dependencies;
}
