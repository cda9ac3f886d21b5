/*
 * Binds a POM organization element; fillVersionModel copies only its name into VersionModel, and
 * skips it entirely when the POM has no organization element.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.version;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Setter
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Organization {
    /**
     * Becomes VersionModel.organization; url is read but never copied.
     */
    @JacksonXmlProperty(localName = "name", namespace = "http://maven.apache.org/POM/4.0.0")
    private String name;
    @JacksonXmlProperty(localName = "url", namespace = "http://maven.apache.org/POM/4.0.0")
    private String url;

    @Override
    public String toString() {
        return "Organization{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
