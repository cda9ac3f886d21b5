/*
 * JAXB binding for the XBRL instance root element; only its schemaRef child, in the linkbase
 * namespace, is mapped, and Lombok generates the accessors.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement(name = "xbrl", namespace = "http://www.xbrl.org/2003/instance")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlTaxReportFile {
    @XmlElement(name = "schemaRef", namespace = "http://www.xbrl.org/2003/linkbase")
    XbrlReportFileAttr schemaRef;
}
