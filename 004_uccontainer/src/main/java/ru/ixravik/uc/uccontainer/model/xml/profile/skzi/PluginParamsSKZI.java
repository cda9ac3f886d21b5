/*
 * Wraps a single keys child element, bound through field access, as the content of a plugin-params
 * element.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile.skzi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlRootElement(name = "plugin-params")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginParamsSKZI {
    @XmlElement(name = "keys")
    private Keys keys;
}
