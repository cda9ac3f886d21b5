/*
 * JAXB binding for a mail element that holds a list of mailbox entries; the list stays null until
 * unmarshalling or a setter fills it.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@XmlType(name = "mail")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class Mail {

    /**
     * Each repeated mailbox child becomes one list element, with no wrapper element around them.
     */
    @XmlElement(name = "mailbox") private List<Mailbox> mailbox = null;
}
