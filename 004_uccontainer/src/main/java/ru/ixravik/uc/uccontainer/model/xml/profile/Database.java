package ru.ixravik.uc.uccontainer.model.xml.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Класс из XSD
 * <xs:complexType name="database">
 * 		<xs:choice>
 * 			<xs:attribute name="check" type="xs:boolean" use="required"/>
 * 			<xs:attribute name="time" type="xs:int" use="required"/>
 * 		</xs:choice>
 * 	</xs:complexType>
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class Database {

    /**
     * Атрибут check
     */
    @XmlAttribute(name = "check" , required = true)
    private Boolean check;

    /**
     * Атрибут time
     */
    @XmlAttribute(name = "time" , required = true)
    private int time;

    /**
     * Boxed, so this is null when the object comes from the no-arg constructor and the attribute
     * is never bound. Unboxing it to boolean then throws NullPointerException.
     */
    public Boolean getCheck() {
        return check;
    }

    /**
     * Primitive, so a missing time reads as 0 and never as null.
     */
    public int getTime() {
        return time;
    }

}
