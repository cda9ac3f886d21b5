/*
 * Maps the Регистрация part of a receipt onto seven string fields, each bound to one XML
 * attribute; Lombok @Data adds accessors, equals and hashCode.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@Data
@XmlType(name = "Регистрация")
@XmlAccessorType(XmlAccessType.FIELD)
public class Registration {
    @XmlAttribute(name = "ПредставленВ")
    private String presentedIn;
    @XmlAttribute(name = "ОтправительИсхТК")
    private String originalTkSender;
    /**
     * Kept as raw text with no adapter, so its format goes unchecked when unmarshalling.
     */
    @XmlAttribute(name = "ДатаВремяРегистрИсхТК")
    private String originalTkDateTimeRegister;
    @XmlAttribute(name = "СпособПредставления")
    private String presentationWay;
    @XmlAttribute(name = "АдресЭлПочты")
    private String email;
    @XmlAttribute(name = "УникИдИсхТК")
    private String originalTkGuid;
    @XmlAttribute(name = "ИдДанныхИсхТК")
    private String originalTkDataId;
}
