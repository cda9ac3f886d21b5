/*
 * Name and position of a chief, read by field access from the name and position child elements. It
 * has the same shape as Accountant and Control.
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
public class Chief {
    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "position")
    private String position;

}
