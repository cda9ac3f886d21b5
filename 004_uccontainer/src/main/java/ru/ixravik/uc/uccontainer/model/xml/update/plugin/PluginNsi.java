/*
 * Maps an nsi element to an OS identity and a list of reference books, which JAXB reads and writes
 * through the fields.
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

@XmlRootElement(name = "nsi")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginNsi {

    @XmlElement(name = "os_identity")
    private String osIdentity;

    /**
     * Repeated ref_book children fill this list in document order.
     */
    @XmlElement(name = "ref_book")
    private List<RefBook> refBook;

}
