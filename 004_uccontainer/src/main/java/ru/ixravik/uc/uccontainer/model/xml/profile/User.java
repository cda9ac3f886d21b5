/*
 * Profile user contact card read from the name, email, phone, fax and position child elements. All
 * of them are free text, so no email or phone format is checked here.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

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
public class User {
    @XmlElement(name = "name")
    private String name;

    /**
     * Any text is accepted; validation, if needed, must happen elsewhere.
     */
    @XmlElement(name = "email")
    private String email;

    @XmlElement(name = "phone")
    private String phone;

    @XmlElement(name = "fax")
    private String fax;

    @XmlElement(name = "position")
    private String position;

}
