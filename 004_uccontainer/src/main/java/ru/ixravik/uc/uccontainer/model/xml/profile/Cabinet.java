/*
 * JAXB type cabinet holding the settings for a personal account: url, login, password and cryptcp
 * as plain strings, plus a nested Certificates element. Mapping goes by field, so Lombok accessors
 * play no part in it.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlType(name = "cabinet")
@XmlAccessorType(XmlAccessType.FIELD)
public class Cabinet {
    @XmlElement(name = "url")
    private String url;

    @XmlElement(name = "login")
    private String login;

    /**
     * Read and written as plain element text; nothing here encodes it.
     */
    @XmlElement(name = "password")
    private String password;

    @XmlElement(name = "cryptcp")
    private String cryptcp;

    @XmlElement(name = "certificates")
    private Certificates certificates;

}
