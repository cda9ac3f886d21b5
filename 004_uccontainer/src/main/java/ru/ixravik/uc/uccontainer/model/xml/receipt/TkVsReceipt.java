/*
 * Root of the receipt document: attributes carry sender, receiver, task name, creation time and
 * id, while repeated ДанныеТК blocks and one root-level КА follow as children.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import java.time.LocalDateTime;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateTimeAdapter;

/**
 * Класс для сериализации/десериализации квитанции (ТК) в пространстве имён urn:cbr-ru:tk:v1.3
 */
@Data
@XmlRootElement(name = "ТК", namespace = "urn:cbr-ru:tk:v1.3")
@XmlAccessorType(XmlAccessType.FIELD)
public class TkVsReceipt {

    @XmlAttribute(name = "ОтправительТК")
    private String sender;
    @XmlAttribute(name = "ПолучательТК")
    private String receiver;
    @XmlAttribute(name = "ИмяЗадачи")
    private String taskName;
    /**
     * The only typed timestamp here; LocalDateTimeAdapter converts between the attribute text and
     * LocalDateTime.
     */
    @XmlAttribute(name = "ДатаВремяТК")
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime dateTimeCreate;
    @XmlAttribute(name = "УникИдТК")
    private String guid;
    /**
     * With no wrapper element, each ДанныеТК directly under the root becomes one list entry, in
     * document order.
     */
    @XmlElement(name = "ДанныеТК", namespace = "urn:cbr-ru:tk:v1.3")
    private List<TkData> tkDatas;
    /**
     * This КА belongs to the whole receipt, apart from the КА inside each TkData.
     */
    @XmlElement(name = "КА", namespace = "urn:cbr-ru:tk:v1.3")
    private AuthenticationCode authenticationCode;
}
