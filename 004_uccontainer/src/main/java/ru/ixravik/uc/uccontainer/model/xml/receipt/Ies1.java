/*
 * Maps the ИЭС1 XML root in namespace urn:cbr-ru:ies1:v1.3 to a Lombok data bean that JAXB fills
 * straight through its fields. Five values come from attributes, and two child elements carry
 * OesRequisites and a list of ControlMessage.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import java.time.LocalDateTime;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateTimeAdapter;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ИЭС1", namespace = "urn:cbr-ru:ies1:v1.3")
public class Ies1 {

    /**
     * Attributes here carry no namespace, so they match unqualified names, and the adapter
     * converts the text to LocalDateTime on both read and write.
     */
    @XmlAttribute(name = "ДатаВремяКонтроля")
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime dateTimeControl;

    @XmlAttribute(name = "КодРезКонтроля")
    private String resultCodeControl;

    @XmlAttribute(name = "РезКонтроля")
    private String resultControl;

    @XmlAttribute(name = "УникИдИЭС")
    private String guid;

    @XmlAttribute(name = "ИмяЗадачи")
    private String taskName;

    @XmlElement(name = "РеквОЭС", namespace = "urn:cbr-ru:ies1:v1.3")
    private OesRequisites oesRequisites;

    /**
     * Each Сообщение is read from inside the ПротоколКонтроля wrapper, and without that wrapper
     * the list stays null.
     */
    @XmlElementWrapper(name = "ПротоколКонтроля", namespace = "urn:cbr-ru:ies1:v1.3")
    @XmlElement(name = "Сообщение", namespace = "urn:cbr-ru:ies1:v1.3")
    private List<ControlMessage> controlMessages;
}
