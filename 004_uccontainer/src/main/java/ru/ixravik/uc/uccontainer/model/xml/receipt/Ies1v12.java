/*
 * Binds the v1.2 ИЭС1 root, urn:cbr-ru:ies1:v1.2, to a Lombok data bean whose fields JAXB sets
 * directly, without the generated getters or setters. Its namespace is all that sets it apart from
 * the same-shaped root classes, and that namespace decides which class a document fits.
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
@XmlRootElement(name = "ИЭС1", namespace = "urn:cbr-ru:ies1:v1.2")
public class Ies1v12 {

    /**
     * The text of this unqualified attribute passes through LocalDateTimeAdapter on both read and
     * write.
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

    /**
     * The element namespace must match the root's v1.2 value, or the child is skipped and the
     * field stays null.
     */
    @XmlElement(name = "РеквОЭС", namespace = "urn:cbr-ru:ies1:v1.2")
    private OesRequisites oesRequisites;

    @XmlElementWrapper(name = "ПротоколКонтроля", namespace = "urn:cbr-ru:ies1:v1.2")
    @XmlElement(name = "Сообщение", namespace = "urn:cbr-ru:ies1:v1.2")
    private List<ControlMessage> controlMessages;
}
