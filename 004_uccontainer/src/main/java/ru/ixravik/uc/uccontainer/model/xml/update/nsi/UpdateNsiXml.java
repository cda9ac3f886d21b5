/*
 * JAXB binding for a document with root element issues that holds one nsi child mapped to NsiXml.
 * Lombok supplies the accessors and both constructors.
 */
package ru.ixravik.uc.uccontainer.model.xml.update.nsi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "issues")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateNsiXml {

    /**
     * Field access binds this field even though it is package-private.
     */
    @XmlElement(name = "nsi")
    NsiXml nsi;
}
