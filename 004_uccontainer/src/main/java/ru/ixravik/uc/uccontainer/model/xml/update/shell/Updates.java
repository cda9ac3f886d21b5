/*
 * Pairs an os_identity string with the update entries from an <updates> element, the counterpart
 * of Releases inside Issues.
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
@XmlRootElement(name = "updates")
@XmlAccessorType(XmlAccessType.FIELD)
public class Updates {
    @XmlElement(name = "os_identity")
    private String osIdentity;
    /**
     * Each repeated <update> child, with no wrapper element, becomes one list entry in document
     * order.
     */
    @XmlElement(name = "update")
    private List<Update> update;

}
