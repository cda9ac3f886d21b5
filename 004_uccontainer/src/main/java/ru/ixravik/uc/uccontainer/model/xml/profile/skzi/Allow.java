/*
 * Binds one pluginId XML attribute to a plain string field through JAXB field access, with Lombok
 * supplying accessors and both constructors.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile.skzi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Allow {
    @XmlAttribute(name = "pluginId")
    private String pluginId;
}
