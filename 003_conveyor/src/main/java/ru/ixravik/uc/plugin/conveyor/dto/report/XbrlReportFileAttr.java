/*
 * JAXB binds the two fields directly, without going through getters, as attributes in the xlink
 * namespace. An attribute missing from the element leaves its field null.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * Атрибуты элемента link:schemaRef отчета XBRL.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class XbrlReportFileAttr {
    @XmlAttribute(name = "href", namespace = "http://www.w3.org/1999/xlink")
    private String href;
    @XmlAttribute(name = "type", namespace = "http://www.w3.org/1999/xlink")
    private String type;
}
