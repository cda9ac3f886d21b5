/*
 * Groups three FileWarehouseDto values read from the local, personal and network child elements
 * through JAXB field access. An element that is absent from the XML leaves its field null, so
 * readers must check each one separately.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile.skzi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.dto.profile.FileWarehouseDto;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class PathsSKZI {
    @XmlElement(name = "local")
    private FileWarehouseDto local;

    @XmlElement(name = "personal")
    private FileWarehouseDto personal;

    @XmlElement(name = "network")
    private FileWarehouseDto network;
}
