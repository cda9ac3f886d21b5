/*
 * JAXB type notification. It holds an enable flag, a display time, subscriptions as repeated topic
 * elements inside a topics wrapper, and nested mail settings.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Настройки уведомлений профиля: включены ли, время показа, подписки на действия журнала и
 * рассылка по почте.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlType(name = "notification")
@XmlAccessorType(XmlAccessType.FIELD)
public class Notification {

    /**
     * Boolean wrapper, so a missing enable element leaves null rather than false.
     */
    @XmlElement(name = "enable")
    private Boolean enable;

    /**
     * Kept as raw text; no time format is checked here.
     */
    @XmlElement(name = "time")
    private String time;

    /**
     * An absent topics wrapper leaves the list null.
     */
    @XmlElementWrapper(name = "topics")
    @XmlElement(name = "topic")
    private List<Topic> topics;

    @XmlElement(name = "mailer")
    private Mailer mailer;
}
