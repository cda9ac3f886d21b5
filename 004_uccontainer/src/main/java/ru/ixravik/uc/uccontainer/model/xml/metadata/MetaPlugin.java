/*
 * JAXB bean mapping the id and version child elements by field access. Both stay plain strings, so
 * no version comparison or format check happens while reading.
 */
package ru.ixravik.uc.uccontainer.model.xml.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Расширение, для которого предназначены метаданные, и его минимальная версия.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaPlugin {
    /**
     * A missing element leaves the field null.
     */
    @XmlElement(name = "id")
    private String id;

    @XmlElement(name = "version")
    private String version;
}
