/*
 * Maps the text content of a ref_book element to name. Because of XmlValue, the element carries no
 * child elements.
 */
package ru.ixravik.uc.uccontainer.model.xml.update.plugin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

import lombok.Data;

/** Справочник, нужный расширению (элемент ref_book): имя справочника. */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class RefBook {

    @XmlValue
    private String name;
}
