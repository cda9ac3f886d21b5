/*
 * Binds one <release> entry: version, date, description and comments text, plus separate archive
 * details for Windows and Linux, each held in a TypeOs.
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
@XmlRootElement(name = "release")
@XmlAccessorType(XmlAccessType.FIELD)
public class Release {

    @XmlElement(name = "version") private String version;

    private boolean install;
    private boolean updVersion;
    private boolean download;

    @XmlElement(name = "date_version") private String dateVersion;
    @XmlElement(name = "description") private String description;
    @XmlElement(name = "comments") private String comments;

    @XmlElement(name = "win_os") private TypeOs win;
    @XmlElement(name = "linux_os") private TypeOs linux;

}
