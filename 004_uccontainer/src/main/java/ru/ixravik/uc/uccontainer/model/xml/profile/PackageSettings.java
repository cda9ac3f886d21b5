/*
 * JAXB binding for package settings made of three string elements. Each setter stores an empty
 * string in place of null.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@XmlType(name = "packageSettings")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class PackageSettings {

    /**
     * All three values are kept as text, including the size, so no numeric parsing happens here.
     */
    @XmlElement(name = "regNum") private String regNum;
    @XmlElement(name = "recipientTK") private String recipientTK;
    @XmlElement(name = "tomeSize") private String tomeSize;

    /**
     * For example, setRegNum(null) stores an empty string. JAXB's field access skips this setter,
     * so unmarshalled values can still be null.
     */
    public void setRegNum(String regNum) {
        this.regNum = Objects.requireNonNullElse(regNum,"");
    }

    public void setRecipientTK(String recipientTK) {
        this.recipientTK = Objects.requireNonNullElse(recipientTK,"");
    }

    public void setTomeSize(String tomeSize) {
        this.tomeSize = Objects.requireNonNullElse(tomeSize,"");
    }

}
