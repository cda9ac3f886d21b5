/*
 * Binds one ДанныеТК entry: an identifier attribute plus three child elements in the
 * urn:cbr-ru:tk:v1.3 namespace, holding a message, an authentication code and a registration
 * record.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@Data
@XmlType(name = "ДанныеТК")
@XmlAccessorType(XmlAccessType.FIELD)
public class TkData {
    @XmlAttribute(name = "ИдДанныхТК")
    private String id;
    /**
     * A child element absent from the input leaves its field null.
     */
    @XmlElement(name = "ЭС", namespace = "urn:cbr-ru:tk:v1.3")
    private Emessage emessage;
    @XmlElement(name = "КА", namespace = "urn:cbr-ru:tk:v1.3")
    private AuthenticationCode authenticationCode;
    @XmlElement(name = "Регистрация", namespace = "urn:cbr-ru:tk:v1.3")
    private Registration registration;
}
