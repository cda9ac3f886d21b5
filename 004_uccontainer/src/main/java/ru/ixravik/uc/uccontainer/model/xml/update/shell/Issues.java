/*
 * Maps the <issues> root XML element through JAXB field access to two child blocks, releases and
 * updates, with Lombok generating constructors, accessors, equals and toString.
 */
package ru.ixravik.uc.uccontainer.model.xml.update.shell;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@XmlRootElement(name = "issues")
@XmlAccessorType(XmlAccessType.FIELD)
public class Issues {

    @XmlElement(name = "releases")
    private Releases releases;

    @XmlElement(name = "updates")
    private Updates updates;

}
