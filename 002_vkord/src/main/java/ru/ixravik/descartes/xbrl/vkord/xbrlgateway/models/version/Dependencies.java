/*
 * Holds the dependency elements of a Maven POM, bound by Jackson XML in the POM namespace;
 * InfoVersionServiceImpl filters this list to choose which nested jars to describe.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.version;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Setter
@Getter
public class Dependencies {

    /**
     * Unwrapped because the dependencies element is this object itself, so repeated dependency
     * children fill the list directly.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "dependency", namespace = "http://maven.apache.org/POM/4.0.0")
    List<Dependency> dependencyList;

    @Override
    public String toString() {
        return "Dependencies{" +
                "dependencyList=" + dependencyList +
                '}';
    }
}
