package ru.ixravik.uc.skzi.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The plug-in's parameters that the shell hands out (root element plugin-params).
 */
@Data
@XmlRootElement(name = "plugin-params")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginParams {
}
