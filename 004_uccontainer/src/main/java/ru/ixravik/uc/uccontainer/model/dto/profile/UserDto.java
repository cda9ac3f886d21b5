/*
 * Holds user contact fields behind hand-written accessors that normalize empty values. Setters
 * store null as an empty string. Getters for name, email, phone and fax return null for an empty
 * string, while getPosition returns an empty string instead. Without @Data, no equals or hashCode
 * is generated.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * JAXB binds the fields directly, so unmarshalled values bypass the setters, and a missing element
 * leaves its field null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class UserDto {
    private String name;
    private String email;
    private String phone;
    private String fax;
    private String position;

    /**
     * Example: after setPosition(null) the field holds "", and this method returns "".
     */
    public String getPosition() {
        if(position != null && position.length() != 0) {
            return position;
        } else {
            return "";
        }
    }
    public void setPosition(String position) {
        this.position = Objects.requireNonNullElse(position, "");
    }
    /**
     * Example: setName(null) stores "", so getName() returns null. Email, phone and fax behave the
     * same way.
     */
    public String getName() {
        if(name != null && name.length() != 0) {
            return name;
        } else {
            return null;
        }
    }
    public void setName(String name) {
        this.name = Objects.requireNonNullElse(name, "");
    }
    public String getEmail() {
        if(email != null && email.length() != 0) {
            return email;
        } else {
            return null;
        }
    }
    public void setEmail(String email) {
        this.email = Objects.requireNonNullElse(email, "");
    }
    public String getPhone() {
        if(phone != null && phone.length() != 0) {
            return phone;
        } else {
            return null;
        }
    }
    public void setPhone(String phone) {
        this.phone = Objects.requireNonNullElse(phone, "");
    }
    public String getFax() {
        if(fax != null && fax.length() != 0) {
            return fax;
        } else {
            return null;
        }
    }
    public void setFax(String fax) {
        this.fax = Objects.requireNonNullElse(fax, "");
    }
}
