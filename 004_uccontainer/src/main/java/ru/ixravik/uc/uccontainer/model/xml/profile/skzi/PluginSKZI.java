/*
 * Extends Plugin with one plugin-params child element. JAXB binds the inherited Plugin content and
 * the new field together when it reads or writes a plugin element.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile.skzi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.profile.Plugin;

/**
 * With callSuper set, equals and hashCode also compare the inherited Plugin state, so two
 * instances with equal params but different base fields are unequal.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlType(name = "plugin")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginSKZI extends Plugin {
    @XmlElement(name = "plugin-params")
    private PluginParamsSKZI pluginParamsSKZI;
}
