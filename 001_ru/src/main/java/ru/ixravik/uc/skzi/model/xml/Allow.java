/*
 * JAXB-bound XML type "allow" with a single pluginId attribute, mapped straight onto the field;
 * Lombok generates the accessors.
 */
package ru.ixravik.uc.skzi.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@Data
@XmlType(name = "allow")
@XmlAccessorType(XmlAccessType.FIELD)
public class Allow {
    @XmlAttribute(name = "pluginId")
    private String pluginId;
}
