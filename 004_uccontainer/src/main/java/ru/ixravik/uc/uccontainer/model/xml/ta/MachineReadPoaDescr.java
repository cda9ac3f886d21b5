/*
 * Describes a pair of file names, one for an XML document and one for its signature, carried as
 * two attributes of a machine_read_poa element.
 */
package ru.ixravik.uc.uccontainer.model.xml.ta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlType(name = "machine_read_poa")
@XmlAccessorType(XmlAccessType.FIELD)
public class MachineReadPoaDescr {
    @XmlAttribute(name = "xmlFileName")
    private String xmlFileName;

    @XmlAttribute(name = "sigFileName")
    private String sigFileName;

    /**
     * Both parameters are strings, so swapped arguments compile but bind the wrong attributes.
     * JAXB still relies on the Lombok no-argument constructor when it unmarshals.
     */
    public MachineReadPoaDescr(String xmlFileName, String sigFileName) {
        this.xmlFileName = xmlFileName;
        this.sigFileName = sigFileName;
    }
}
