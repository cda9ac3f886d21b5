/*
 * Maps a plugin-params XML element to two path strings and two nested parameter objects. Field
 * access makes JAXB bind the private fields directly, so the getters Lombok generates are not
 * mapped a second time.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile.ko;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "plugin-params")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PluginParams {
    @XmlElement(name = "path-forms")
    private String pathForms;
    @XmlElement(name = "path-nsi")
    private String pathNsi;
    /**
     * A nested element missing from the XML leaves its field null after unmarshalling.
     */
    @XmlElement(name = "db-psd-params")
    private DbPsdParams dbPsdParams;
    @XmlElement(name="banks")
    private Banks banks;
}
