/*
 * Holds one ЭС element as eight string attributes plus its text body. Because the class has
 * @XmlType but no @XmlRootElement, it is mapped only as a nested type. The builder and all-args
 * constructor serve callers, while JAXB creates instances through the no-args constructor.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlType(name="ЭС")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class Emessage {
    @XmlAttribute(name="КодОрг")
    private String codeOrg;
    @XmlAttribute(name="Содержит")
    private String contains;
    @XmlAttribute(name="ФорматЭС")
    private String format;
    @XmlAttribute(name="ВидОрг")
    private String vidOrg;
    @XmlAttribute(name="ШифрованиеЭС")
    private String encryption;
    @XmlAttribute(name="ИмяФайлаЭС")
    private String fileName;
    @XmlAttribute(name="КодЭС")
    private String codeEs;
    @XmlAttribute(name="УникИдЭС")
    private String guidMsg;

    @XmlValue
    private String content;
}
