/*
 * Collects every child element of the node as a raw DOM Element list through XmlAnyElement. Key
 * markup of any shape therefore passes through without being bound to a class.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile.skzi;

import java.util.List;

import org.w3c.dom.Element;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Keys {
    /**
     * When no child elements are present, the list may stay null.
     */
    @XmlAnyElement
    private List<Element> keys;

}
