/*
 * JAXB bean for one reference-book column, read by field access from the name and name_rus child
 * elements. Lombok supplies accessors and both constructors.
 */
package ru.ixravik.uc.uccontainer.model.xml.nsi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Столбец справочника: имя и наименование.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Column {
    @XmlElement(name = "name")
    private String name;

    /**
     * Maps the name_rus element, not an element named nameRus.
     */
    @XmlElement(name = "name_rus")
    private String nameRus;
}
