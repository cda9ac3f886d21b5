/*
 * Root metadata element mapped by JAXB through field access, with each annotated field bound to
 * the snake-case child element it names and accessors generated by Lombok.
 */
package ru.ixravik.uc.plugin.conveyor.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement(name = "metadata")
@XmlAccessorType(XmlAccessType.FIELD)
public class MetadataInfoDto {
    @XmlElement(name = "archive")
    private String archive;

    @XmlElement(name = "version")
    String version;

    @XmlElement(name = "plugin_version")
    String pluginVersion;

    @XmlElement(name = "name_rus")
    String nameRus;

    @XmlElement(name = "metadata_name")
    String metadataName;

    @XmlElement(name = "plugin_id")
    String pluginId;

    @XmlElement(name = "plugin_name")
    String pluginName;

    @XmlElement(name = "description")
    String description;

    @XmlElement(name = "comments")
    String comments;

    /**
     * Dates are kept as raw strings, and nothing here parses or checks them.
     */
    @XmlElement(name = "date_version")
    String dateVersion;

    @XmlElement(name = "date_start")
    String dateStart;

    @XmlElement(name = "date_end")
    String dateEnd;

    @XmlElement(name = "md5")
    private String md5;
    @XmlElement(name = "checksum")
    private String checksum;

    /**
     * Field access also binds these unannotated booleans, under their field names; when the
     * element is missing, the field stays false.
     */
    private boolean download;
    private boolean fileReadMe;

    @XmlElement(name = "mandatory")
    String mandatory;
}
