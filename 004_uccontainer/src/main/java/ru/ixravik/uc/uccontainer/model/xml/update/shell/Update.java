/*
 * Binds one <update> entry. Unlike Release, it keeps archive, md5 and checksum directly on the
 * entry and carries mandatory and os as plain strings.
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
@XmlRootElement(name = "update")
@XmlAccessorType(XmlAccessType.FIELD)
public class Update {

    /**
     * Field access binds these package-private fields too, and Lombok still generates public
     * getters and setters for them.
     */
    @XmlElement(name = "version") String version;
    @XmlElement(name = "date_version") String dateVersion;
    @XmlElement(name = "description") String description;
    @XmlElement(name = "comments") String comments;

    @XmlElement(name = "archive") private String archive;
    @XmlElement(name = "md5") private String md5;
    @XmlElement(name = "checksum") private String checksum;

    /**
     * These unannotated booleans map to elements with the same names, and any that are missing
     * read as false.
     */
    private boolean install;
    private boolean updVersion;
    private boolean download;
    private boolean fileReadMe;

    @XmlElement(name = "mandatory") String mandatory;
    @XmlElement(name = "os") String os;

}
