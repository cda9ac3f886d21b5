/*
 * JAXB mapping of the root ТК element in namespace urn:cbr-ru:tk:v1.3. Header values such as
 * creation time, unique id, task, sender and recipient bind as attributes. The package part,
 * repeated data entries and authentication code bind as child elements.
 */
package ru.ixravik.uc.uccontainer.model.tk;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.uc.uccontainer.model.xml.receipt.AuthenticationCode;

@XmlRootElement(name = "ТК", namespace = "urn:cbr-ru:tk:v1.3")
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@Data
@Builder
@AllArgsConstructor
@ToString
public class Tk {
    /**
     * These attributes declare no namespace, unlike the child elements below, which name
     * urn:cbr-ru:tk:v1.3 explicitly.
     */
    @XmlAttribute(name = "ДатаВремяТК")
    private String dateTimeCreate;
    @XmlAttribute(name = "УникИдТК")
    private String guidTpkg;
    @XmlAttribute(name = "ИмяЗадачи")
    private String taskName;
    @XmlAttribute(name = "ОтправительТК")
    private String sender;
    @XmlAttribute(name = "ПолучательТК")
    private String recipient;
    @XmlElement(name = "ЧастьПакета", namespace = "urn:cbr-ru:tk:v1.3")
    private PackagePart packagePart;
    /**
     * Each ДанныеТК child element in the document maps to one entry of this list, in document
     * order.
     */
    @XmlElement(name = "ДанныеТК", namespace = "urn:cbr-ru:tk:v1.3")
    private List<TkDatas> tkDatas;
    @XmlElement(name = "КА", namespace = "urn:cbr-ru:tk:v1.3")
    private AuthenticationCode authenticationCode;
}
