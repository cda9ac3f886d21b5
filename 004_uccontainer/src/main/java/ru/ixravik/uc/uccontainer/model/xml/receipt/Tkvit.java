/*
 * Maps a receipt XML root element in the urn:cbr-ru:tk:v1.3 namespace to a Lombok data object
 * through JAXB field access. Six values are read from and written to unqualified attributes, and
 * two are namespace-qualified child elements.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateTimeAdapter;

@XmlRootElement(name = "ТКвит", namespace = "urn:cbr-ru:tk:v1.3")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class Tkvit {

    @XmlAttribute(name = "ОтправительТКвит")
    private String sender;

    @XmlAttribute(name = "ПолучательТКвит")
    private String receiver;

    @XmlAttribute(name = "Файл")
    private String fileName;

    /**
     * The receive timestamp is converted between attribute text and LocalDateTime by
     * LocalDateTimeAdapter, so its text format is set there.
     */
    @XmlAttribute(name = "Получен")
    @XmlJavaTypeAdapter(value = LocalDateTimeAdapter.class)
    private LocalDateTime dateTimeReceive;

    @XmlAttribute(name = "УникИдКвит")
    private String guid;

    @XmlAttribute(name = "УникИдТК")
    private String guidTpkg;

    /**
     * Unlike the attributes, the child elements name the root's namespace explicitly, so they must
     * appear qualified in the XML.
     */
    @XmlElement(name = "Пояснение", namespace = "urn:cbr-ru:tk:v1.3")
    private String explanation;

    @XmlElement(name = "КА", namespace = "urn:cbr-ru:tk:v1.3")
    private AuthenticationCode authenticationCode;

}
