/*
 * Maps a metadatas element to an OS identity string and a list of metadata entries, which JAXB
 * reads and writes through the fields.
 */
package ru.ixravik.uc.uccontainer.model.xml.update.plugin;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "metadatas")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Metadatas {

    @XmlElement(name = "os_identity")
    private String osIdentity;

    /**
     * Each repeated metadata child becomes one list entry, with no wrapper element around them.
     */
    @XmlElement(name = "metadata")
    private List<Metadata> metadata;

}
