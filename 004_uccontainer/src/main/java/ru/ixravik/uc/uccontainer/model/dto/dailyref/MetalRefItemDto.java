/*
 * Maps one Record element of the metal-price reply, keeping only its Date and Code attributes as
 * text.
 */
package ru.ixravik.uc.uccontainer.model.dto.dailyref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/** Цена одного металла на дату (элемент Record). */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class MetalRefItemDto {

    @XmlAttribute(name = "Date")
    private String date;

    @XmlAttribute(name = "Code")
    private String code;
}
