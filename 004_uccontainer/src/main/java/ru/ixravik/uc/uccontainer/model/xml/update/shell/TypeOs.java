/*
 * Holds archive, md5 and checksum text for one operating system, nested in Release.
 */
package ru.ixravik.uc.uccontainer.model.xml.update.shell;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeOs {

    @XmlElement(name = "archive") private String archive;
    @XmlElement(name = "md5") private String md5;
    @XmlElement(name = "checksum") private String checksum;

    public TypeOs(){}
}
