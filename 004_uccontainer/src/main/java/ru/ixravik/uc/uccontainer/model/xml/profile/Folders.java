/*
 * Holds the sent and deleted folder values read from the child elements of the same names. The two
 * fields are kept independently, so an instance may hold both, one or neither.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Класс из XSD
 * <xs:complexType name="folders">
 * 		<xs:choice>
 * 			<xs:element name="sent" type="xs:string"/>
 * 			<xs:element name="deleted" type="xs:string"/>
 * 		</xs:choice>
 * 	</xs:complexType>
 */

@NoArgsConstructor
@AllArgsConstructor
@Data
@XmlType(name = "folders")
@XmlAccessorType(XmlAccessType.FIELD)
public class Folders {

    @XmlElement(name = "sent")
    private String sent;

    @XmlElement(name = "deleted")
    private String deleted;

    public String getSent() {
        return sent;
    }

    public void setSent(String sent) {
        // Null becomes an empty string. JAXB and the all-arguments constructor bypass this and can
        // leave the field null.
        this.sent = Objects.requireNonNullElse(sent, "");
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        // Same rule as setSent: setDeleted(null) stores an empty string.
        this.deleted = Objects.requireNonNullElse(deleted, "");
    }


}
