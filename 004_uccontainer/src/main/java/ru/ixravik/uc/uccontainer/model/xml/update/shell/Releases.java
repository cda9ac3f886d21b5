/*
 * Pairs an os_identity string with the release entries read from a <releases> element, and Issues
 * holds one of these.
 */
package ru.ixravik.uc.uccontainer.model.xml.update.shell;

import java.util.List;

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
@XmlRootElement(name = "releases")
@XmlAccessorType(XmlAccessType.FIELD)
public class Releases {

    @XmlElement(name = "os_identity")
    private String osIdentity;

    /**
     * Each repeated <release> child, with no wrapper element, becomes one list entry in document
     * order.
     */
    @XmlElement(name = "release")
    private List<Release> release;

}
