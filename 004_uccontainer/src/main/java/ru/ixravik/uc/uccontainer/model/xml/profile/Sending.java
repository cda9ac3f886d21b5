/*
 * SMTP server entry mapped from element text plus a port attribute. The port stays a string, so a
 * non-numeric value is not rejected while reading.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** SMTP-сервер ящика: имя хоста в тексте элемента, порт в атрибуте. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Sending {
    @XmlAttribute(name = "port")
    private String port;

    /**
     * With XmlValue the host comes from the element text, so the element cannot also carry child
     * elements.
     */
    @XmlValue
    private String value;

}
