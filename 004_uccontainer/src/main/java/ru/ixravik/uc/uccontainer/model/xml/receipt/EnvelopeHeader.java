/*
 * Maps a SOAP 1.2 envelope Header element to its acknowledgement and message info children. Both
 * children sit in one shared message-properties namespace.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "Header", namespace = "http://www.w3.org/2003/05/soap-envelope")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class EnvelopeHeader {
    /**
     * This namespace must match the child's exactly. Otherwise JAXB skips the element and the
     * field stays null.
     */
    @XmlElement(name = "AcknowledgementInfo", namespace = "urn:cbr-ru:msg:props:v1.3")
    private EnvelopeHeaderAcknowledgementInfo acknowledgementInfo;

    @XmlElement(name = "MessageInfo", namespace = "urn:cbr-ru:msg:props:v1.3")
    private EnvelopeHeaderMessageInfo messageInfo;
}
