/*
 * JAXB type for one ДанныеТК entry of a ТК package: an identifier attribute, the ЭС message it
 * carries, and its own КА authentication code.
 */
package ru.ixravik.uc.uccontainer.model.tk;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.uc.uccontainer.model.xml.receipt.AuthenticationCode;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Emessage;

/**
 * No constructor is declared, so JAXB uses the implicit no-arg one; Lombok adds accessors,
 * equality and toString but no builder.
 */
@XmlType(name = "ДанныеТК")
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode
@ToString
@Getter
@Setter
public class TkDatas {
    @XmlAttribute(name = "ИдДанныхТК")
    private String id;

    @XmlElement(name = "ЭС", namespace = "urn:cbr-ru:tk:v1.3")
    private Emessage emessage;

    @XmlElement(name = "КА", namespace = "urn:cbr-ru:tk:v1.3")
    private AuthenticationCode authenticationCode;
}
