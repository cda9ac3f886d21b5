/*
 * Groups the service sections of a profile into one element, with each field bound to the child
 * element named in its annotation through FIELD access.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlType (name = "services")
@XmlAccessorType(XmlAccessType.FIELD)
public class Services {

    @XmlElement(name = "cabinet")
    private Cabinet cabinet;
    
    // Read from a catalog wrapper whose repeated paths children each become one Paths object, in
    // document order.
    @XmlElementWrapper(name = "catalog")
    @XmlElement(name = "paths")
    private List<Paths> catalog;

    @XmlElement(name = "notification")
    private Notification notification;

    @XmlElement(name = "mail")
    private Mail mail;

    // The XML name is hyphenated while the field is camel case.
    @XmlElement(name = "package-settings")
    private PackageSettings packageSettings;

}
