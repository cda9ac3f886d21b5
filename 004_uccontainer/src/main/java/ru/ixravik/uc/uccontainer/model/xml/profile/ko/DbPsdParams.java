/*
 * Database connection settings read from the username, password, url and driver elements. All are
 * plain strings; nothing here opens a connection or checks the values.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile.ko;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class DbPsdParams {
    @XmlElement(name = "username")
    private String username;

    /**
     * The password is held as plain element text.
     */
    @XmlElement(name = "password")
    private String password;

    @XmlElement(name = "url")
    private String url;

    @XmlElement(name = "driver")
    private String driver;

}
