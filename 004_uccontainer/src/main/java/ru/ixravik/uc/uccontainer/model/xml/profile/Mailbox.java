/*
 * JAXB binding for one mailbox: credentials, recipient and consumer lists, and nested sending,
 * receiving and folder settings. Lombok generates accessors, while the login and password setters
 * here turn null into an empty string.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@XmlType(name = "mailbox")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class Mailbox {

    /**
     * Consumer elements are read from inside a consumers wrapper element rather than directly
     * under mailbox.
     */
    @XmlElementWrapper(name = "consumers")
    @XmlElement(name = "consumer")
    private List<Consumer> consumers = null;

    @XmlElement(name = "login")
    private String login;

    @XmlElement(name = "password")
    private String password;

    @XmlElementWrapper(name = "recipients")
    @XmlElement(name = "recipient")
    private List<String> recipients = null;

    @XmlElement(name = "sending")
    private Sending sending;

    @XmlElement(name = "receiving")
    private Receiving receiving;

    @XmlElement(name = "folders")
    private Folders folders;

    @XmlElement(name = "ssl")
    private Boolean ssl;

    @XmlElement(name = "sender_address")
    private String senderAddress;

    /**
     * With field access, JAXB writes the field directly, so this null-to-empty rule applies only
     * when code calls the setter.
     */
    public void setLogin(String login) {
        this.login = Objects.requireNonNullElse(login,"");
    }

    /**
     * Same null-to-empty rule as the login setter, so a caller that passes null ends up with an
     * empty string.
     */
    public void setPassword(String password) {
        this.password = Objects.requireNonNullElse(password,"");
    }

    /**
     * Returns the boxed value, so the result is null when the ssl element was absent.
     */
    public Boolean isSsl() {
        return ssl;
    }

}
