/*
 * Maps a consumer element whose only data is the pluginId attribute naming a plugin.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * XSD
 *     <xsd:complexType name="consumer">
 *         <xsd:attribute name="pluginId" type="xsd:string" />
 *     </xsd:complexType>
 */
@NoArgsConstructor
@Data
@XmlType(name = "consumer")
@XmlAccessorType(XmlAccessType.FIELD)
public class Consumer {

    /**
     * Идентификатор плагина.
     */
    @XmlAttribute(name = "pluginId")
    private String pluginId;

    /**
     * Keeps null as given, unlike the setter.
     */
    public Consumer(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        // A null argument is stored as an empty string, so a value set here is never null. One
        // filled in by JAXB through the field may still be null.
        this.pluginId = Objects.requireNonNullElse(pluginId, "");
    }
}
