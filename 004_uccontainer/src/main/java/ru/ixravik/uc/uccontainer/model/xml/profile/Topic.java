/*
 * One notification subscription: the element text names the topic, and the subscribe attribute
 * says whether the user follows it. A missing attribute leaves subscribe null.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Topic {
    @XmlAttribute(name = "subscribe")
    private Boolean subscribe;

    @XmlValue
    private String value;

}
