/*
 * JAXB bean for one metadata entry in an extension update listing. Version and dates stay raw
 * strings, so no ordering or range check happens while reading.
 */
package ru.ixravik.uc.uccontainer.model.xml.update.plugin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Обновление метаданных расширения (элемент metadata файла metadatas). download, fileReadMe и
 * archive заполняются по загруженным файлам, а не из описания.
 */
@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Metadata {

    @XmlElement(name = "plugin_name")
    private String pluginName;

    @XmlElement(name = "name_rus")
    private String nameRus;

    @XmlElement(name = "metadata_name")
    private String metadataName;

    @XmlElement(name = "version")
    private String version;

    @XmlElement(name = "date_version")
    private String dateVersion;

    @XmlElement(name = "date_start")
    private String dateStart;

    @XmlElement(name = "date_end")
    private String dateEnd;

    @XmlElement(name = "comments")
    private String comments;

    /**
     * Boolean wrapper, so a missing mandatory element leaves null rather than false.
     */
    @XmlElement(name = "mandatory")
    private Boolean mandatory;

    @XmlElement(name = "archive")
    private String archive;

    /**
     * This flag and fileReadMe are never read from or written to XML. They default to false and
     * only change through their setters.
     */
    @XmlTransient
    private boolean download;

    @XmlTransient
    private boolean fileReadMe;
}
